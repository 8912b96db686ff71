/*
 * Identifies a series of price-list rows: a department, a product, an optional size and, for a
 * scheduled menu, the source document's id. Equality and hash cover all four fields, so keys built
 * separately by PriceListItem.getKey and by a document line's key methods match when the fields
 * agree.
 */
package resto.chain.menu;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.ProductSizeKey;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

/**
 * What the prices of the price list follow each other for: a product (size) in a department. The
 * prices of a scheduled menu form series of their own, one per document.
 */
@DataClass
public class PriceListItemKey {
    @NotNull
    private DepartmentEntity department;
    @NotNull
    private Product product;
    @Nullable
    private ProductSize productSize;
    /** The scheduled menu change document the prices come from; null for the prices in effect all day. */
    @Nullable
    private Guid scheduledDocumentId;

    @ConstructorWithoutArgs
    protected PriceListItemKey() {
    }

    public PriceListItemKey(@NotNull DepartmentEntity department, @NotNull Product product,
                            @Nullable ProductSize productSize, @Nullable Guid scheduledDocumentId) {
        this.department = department;
        this.product = product;
        this.productSize = productSize;
        this.scheduledDocumentId = scheduledDocumentId;
    }

    @NotNull
    public DepartmentEntity getDepartment() {
        return department;
    }

    @NotNull
    public Product getProduct() {
        return product;
    }

    @Nullable
    public ProductSize getProductSize() {
        return productSize;
    }

    @Nullable
    public Guid getScheduledDocumentId() {
        return scheduledDocumentId;
    }

    @NotNull
    public ProductSizeKey getProductSizeKey() {
        return ProductSizeKey.of(product, productSize);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PriceListItemKey)) {
            return false;
        }
        PriceListItemKey that = (PriceListItemKey) o;
        // Department and product are compared directly. Size and document id may be null and go
        // through Objects.equals, where two nulls are equal. Example: keys differing only in a
        // null size versus some size are not equal.
        return department.equals(that.department) && product.equals(that.product)
                && Objects.equals(productSize, that.productSize) && Objects.equals(scheduledDocumentId, that.scheduledDocumentId);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields equals compares, so equal keys hash alike in maps and sets.
        return Objects.hash(department, product, productSize, scheduledDocumentId);
    }

    @Override
    public String toString() {
        // Example: "Hall: Soup" for an all-day key without a size. A scheduled key with a size
        // appends the size and then "(schedule of <id>)".
        return department.getName() + ": " + product.getName() + (productSize == null ? "" : " " + productSize)
                + (scheduledDocumentId == null ? "" : " (schedule of " + scheduledDocumentId + ")");
    }
}
