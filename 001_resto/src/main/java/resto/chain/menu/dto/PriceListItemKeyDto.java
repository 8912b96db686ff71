/*
 * An id-only form of a price list key that is comparable as a map key. Equality and hash cover all
 * four ids, so it matches the keys PriceListDto builds. The second constructor derives the ids
 * from a PriceListItemKey, which keeps both routes consistent.
 */
package resto.chain.menu.dto;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.menu.PriceListItemKey;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

/** A {@link PriceListItemKey} by ids, as clients and the replication adapters handle it. */
@DataClass
public class PriceListItemKeyDto {
    private Guid departmentId;
    private Guid productId;
    @Nullable
    private Guid productSizeId;
    /**
     * Null for rows of unscheduled documents, so those rows share one key per department, product
     * and size.
     */
    @Nullable
    private Guid scheduledDocumentId;

    @ConstructorWithoutArgs
    protected PriceListItemKeyDto() {
    }

    public PriceListItemKeyDto(@NotNull Guid departmentId, @NotNull Guid productId, @Nullable Guid productSizeId,
                               @Nullable Guid scheduledDocumentId) {
        this.departmentId = departmentId;
        this.productId = productId;
        this.productSizeId = productSizeId;
        this.scheduledDocumentId = scheduledDocumentId;
    }

    public PriceListItemKeyDto(@NotNull PriceListItemKey key) {
        // A key without a size gives a null size id rather than failing.
        this(key.getDepartment().getId(), key.getProduct().getId(),
                key.getProductSize() == null ? null : key.getProductSize().getId(), key.getScheduledDocumentId());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PriceListItemKeyDto)) {
            return false;
        }
        PriceListItemKeyDto that = (PriceListItemKeyDto) o;
        // Objects.equals is used because instances built by the no-argument constructor carry null
        // ids. Two such empty instances are equal.
        return Objects.equals(departmentId, that.departmentId) && Objects.equals(productId, that.productId)
                && Objects.equals(productSizeId, that.productSizeId) && Objects.equals(scheduledDocumentId, that.scheduledDocumentId);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields equals compares, which keeps HashMap lookups consistent.
        return Objects.hash(departmentId, productId, productSizeId, scheduledDocumentId);
    }
}
