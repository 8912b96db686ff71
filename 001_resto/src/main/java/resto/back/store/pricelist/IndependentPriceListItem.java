/*
 * Concrete, mapped row of an independent price list; all fields and checks come from
 * AbstractIncomingPriceListItem.
 */
package resto.back.store.pricelist;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;

@TableIndexes({
        @TableIndex(columnNames = "priceList", clustered = true)
})
@Entity
@Access(AccessType.FIELD)
public class IndependentPriceListItem extends AbstractIncomingPriceListItem {

    // Calls the base no-argument constructor, which draws a new id and leaves the other fields
    // unset.
    protected IndependentPriceListItem() {
    }

    public IndependentPriceListItem(@NotNull Product nativeProduct, @NotNull Guid containerId, @NotNull BigDecimal costPrice, BigDecimal allowablePriceDeviation) {
        super(nativeProduct, containerId, costPrice, allowablePriceDeviation);
    }

    @Override
    public String toStringOverride() {
        // Appends the product, container, cost price and deleted flag to the base string; the
        // allowed deviation is not included.
        return String.format("%s {nativeProduct=%s, container=%s, costPrice=%s, deleted=%s}",
                super.toStringOverride(),
                getNativeProduct(),
                getContainerId(),
                getCostPrice(),
                isDeleted());
    }
}
