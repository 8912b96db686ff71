/*
 * Adds to an invoice line the data for writing its product off through an assembly chart: a
 * product size, an amount factor and an optional map of corrected chart amounts by product. The
 * accessors implement AssemblyWriteoffItem and only read or replace the fields, with no checks;
 * subclasses fix the invoice type.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Map;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DefaultNull;
import resto.db.Guid;

/** A sold line whose product is written off through its assembly chart. */
@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractAssemblyWriteoffOutgoingItem<T extends AbstractInvoiceDocument> extends AbstractInvoiceItem<T>
        implements AssemblyWriteoffItem {
    /**
     * Null when the line names no size.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private ProductSize productSize;

    private BigDecimal amountFactor;

    /**
     * Kept as one XML-serialized value; the getter hands out this map itself, not a copy, so
     * changing it changes the line.
     */
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "AbstractAssemblyWriteoffOutgoingItem"),
            @Parameter(name = "fieldName", value = "correctedAssemblyChartItems")
    })
    @DefaultNull
    @Nullable
    private Map<Product, BigDecimal> correctedAssemblyChartItems;

    protected AbstractAssemblyWriteoffOutgoingItem() {
    }

    protected AbstractAssemblyWriteoffOutgoingItem(int num, @NotNull Product product, @Nullable ProductSize productSize,
                                                   @NotNull BigDecimal amountFactor, Store store, @NotNull BigDecimal price,
                                                   @NotNull BigDecimal amount, @Nullable BigDecimal sum, @Nullable MeasureUnit priceUnit,
                                                   @Nullable MeasureUnit amountUnit, @Nullable Guid containerId, @NotNull T invoice) {
        // The parent stores the common line data; the size and factor are set after it, and the
        // corrected map starts null.
        super(num, product, store, price, amount, sum, priceUnit, amountUnit, containerId, invoice);
        this.productSize = productSize;
        this.amountFactor = amountFactor;
    }

    /** Whether VAT is charged on top of the price; by default it is included. */
    public boolean isSplitVat() {
        // False for every line of this class unless a subclass overrides it.
        return false;
    }

    @Nullable
    @Override
    public ProductSize getProductSize() {
        return productSize;
    }

    @Override
    public void setProductSize(@Nullable ProductSize productSize) {
        this.productSize = productSize;
    }

    @Override
    public BigDecimal getAmountFactor() {
        return amountFactor;
    }

    @Override
    public void setAmountFactor(@NotNull BigDecimal amountFactor) {
        this.amountFactor = amountFactor;
    }

    @Nullable
    @Override
    public Map<Product, BigDecimal> getCorrectedAssemblyChartItems() {
        return correctedAssemblyChartItems;
    }

    @Override
    public void setCorrectedAssemblyChartItems(@Nullable Map<Product, BigDecimal> correctedAssemblyChartItems) {
        this.correctedAssemblyChartItems = correctedAssemblyChartItems;
    }
}
