/*
 * A single product line of an internal transfer, combining the common numbered product, amount and
 * unit data from its superclass with a required back-reference to the owning transfer, which is
 * the owning side of InternalTransfer's item list.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;

@Entity
@Access(AccessType.FIELD)
@TableIndexes({
        // Indexed because every transfer loads its items eagerly through this foreign key.
        @TableIndex(columnNames = "transfer_id")
})
public class InternalTransferItem extends AbstractProductWithUnitDocumentItem {

    // The owning side of the relation that InternalTransfer.items maps with mappedBy = "transfer".
    @ManyToOne
    @NotNull
    private @org.jetbrains.annotations.NotNull InternalTransfer transfer;

    protected InternalTransferItem() {
    }

    public InternalTransferItem(InternalTransfer transfer, int num, Product product, BigDecimal amount, MeasureUnit amountContainerUnit) {
        // Convenience form that leaves the item without a container id.
        this(transfer, num, product, amount, amountContainerUnit, null);
    }

    public InternalTransferItem(@org.jetbrains.annotations.NotNull InternalTransfer transfer, int num, Product product, BigDecimal amount, MeasureUnit amountContainerUnit, @Nullable Guid containerId) {
        super(num, product, amount, amountContainerUnit, containerId);

        this.transfer = transfer;
    }

    public @org.jetbrains.annotations.NotNull InternalTransfer getTransfer() {
        return transfer;
    }
}
