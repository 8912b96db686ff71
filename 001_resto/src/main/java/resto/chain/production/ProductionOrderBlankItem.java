/*
 * Holds one product line of an order blank tab: the product, its position, a comment, an optional
 * container id and the stores the line is excluded from. Every field is set by the constructor and
 * has no setter; only the contents of the excluded-store list can change, in place through its
 * getter.
 */
package resto.chain.production;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.store.Container;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.db.ConverterProperties;
import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.db.Guid;

/**
 * Продукт бланка заказа.
 */
@DataClassEntityField
public class ProductionOrderBlankItem {
    /**
     * Taken as given from the caller; nothing here generates it.
     */
    private Guid id;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Product product;
    private int position;
    private String comment;
    @DefaultNull
    @ConverterProperties(createSetter = false)
    private Guid containerId;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<Store> excludedStores = new ArrayList<>();

    /**
     * Leaves product null, position 0, comment and containerId null, and excludedStores an empty
     * list.
     */
    protected ProductionOrderBlankItem() {
        this.product = null;
    }

    /**
     * Keeps only the container's id, not the container itself; a null container gives a null
     * containerId.
     */
    public ProductionOrderBlankItem(Guid id,
                                    @org.jetbrains.annotations.NotNull Product product,
                                    @Nullable Container container,
                                    int position,
                                    String comment) {
        this.id = id;
        this.product = product;
        this.containerId = container == null ? null : container.getId();
        this.position = position;
        this.comment = comment;
    }

    public Guid getId() {
        return id;
    }

    @org.jetbrains.annotations.NotNull
    public Product getProduct() {
        return product;
    }

    public int getPosition() {
        return position;
    }

    public String getComment() {
        return comment;
    }

    public Guid getContainerId() {
        return containerId;
    }

    /**
     * Returns the live list with no setter, so callers add or remove excluded stores directly on
     * the result.
     */
    @org.jetbrains.annotations.NotNull
    public List<Store> getExcludedStores() {
        return excludedStores;
    }
}
