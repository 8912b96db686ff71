/*
 * Maps one product's chart entity, which owns its ingredient items and the amount of the product
 * they make. A chart also has a strategy for product sizes and a set of picture ids. Missing
 * stored values are read as defaults: a null strategy is read as COMMON and null picture ids as an
 * empty set. getFullOutByAssembledAmount turns the items' output amounts into kilograms per unit
 * of the product.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

import resto.back.store.recompute.ProductSizeAssemblyStrategy;
import resto.back.timetable.TimeTable;
import resto.db.CachedEntityWithItems;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.utils.DecimalUtils;

/**
 * The assembly (technological) chart of a product from a date on: the ingredients of its
 * assembled amount.
 */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = TimeTable.KeyedTimeTableItemLoader.class)
public class AssemblyChart extends AbstractProductChart<AssemblyChartItem> implements CachedEntityWithItems {
    /**
     * The chart owns its items: ALL plus DELETE_ORPHAN cascade saves and deletes them with it, and
     * an item dropped from this list is deleted as an orphan. The items are loaded eagerly, and
     * each item's assemblyChart field is the owning side.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "assemblyChart")
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @NotNull
    private List<AssemblyChartItem> items = new ArrayList<>();

    /** The amount (in the product's unit) the items make. */
    @DefaultNumber(1)
    @NotNull
    private BigDecimal assembledAmount = BigDecimal.ONE;

    /**
     * May be null in stored rows; read through getProductSizeAssemblyStrategy, which maps null to
     * COMMON.
     */
    @Enumerated(EnumType.STRING)
    @DefaultNull
    private ProductSizeAssemblyStrategy productSizeAssemblyStrategy = ProductSizeAssemblyStrategy.COMMON;

    /** The pictures of the chart. */
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "AssemblyChart"),
            @Parameter(name = "fieldName", value = "imageIds")
    })
    @DefaultNull
    private Set<Guid> imageIds = new HashSet<>();

    @ConstructorWithoutArgs
    protected AssemblyChart() {
    }

    @Override
    protected List<AssemblyChartItem> getModifiableItems() {
        return items;
    }

    @Override
    public AssemblyChartItem addItem(Product product, BigDecimal amount) {
        // The one amount is passed for all three amount arguments, and the position is the current
        // list size, so the first item gets 0 and a third gets 2.
        AssemblyChartItem item = new AssemblyChartItem(product, amount, amount, amount, items.size());
        addItem(item);
        return item;
    }

    @NotNull
    public BigDecimal getAssembledAmount() {
        return assembledAmount;
    }

    @NotNull
    public ProductSizeAssemblyStrategy getProductSizeAssemblyStrategy() {
        // COMMON is also what writeOff treats as "multiply by the amount factor".
        return productSizeAssemblyStrategy == null ? ProductSizeAssemblyStrategy.COMMON : productSizeAssemblyStrategy;
    }

    /** The output weight (kg) of one unit of the product: the items' output weights by the assembled amount. */
    @NotNull
    public BigDecimal getFullOutByAssembledAmount() {
        // Each item gives amountOut times its product's unit weight: outputs of 0.2 kg and 0.3 kg
        // sum to 0.5, and with an assembled amount of 2 the result is 0.25 kg per unit.
        BigDecimal weight = items.stream()
                .map(item -> item.getAmountOut().multiply(item.getProduct().getUnitWeight()))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        return DecimalUtils.MATH_AMOUNT_STRATEGY.divide(weight, assembledAmount);
    }

    @NotNull
    public Set<Guid> getImageIds() {
        // For null, a new empty set is returned on each call and is not stored, so additions to it
        // are lost.
        return imageIds == null ? new HashSet<>() : imageIds;
    }
}
