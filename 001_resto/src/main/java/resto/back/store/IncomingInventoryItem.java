/*
 * A single counted line of an inventory, tied to the inventory that owns it.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import resto.db.TableIndex;
import resto.db.TableIndexes;

/** A product counted by an inventory: the amount found in the store. */
@Entity
@Access(AccessType.FIELD)
@TableIndexes({@TableIndex(columnNames = "inventory_id")})
public class IncomingInventoryItem extends AbstractProductWithUnitDocumentItem {
    @ManyToOne
    @NotNull
    private IncomingInventory inventory;

    protected IncomingInventoryItem() {
    }

    public IncomingInventoryItem(@org.jetbrains.annotations.NotNull IncomingInventory inventory, int num,
                                 @org.jetbrains.annotations.NotNull Product product, @org.jetbrains.annotations.NotNull BigDecimal amount) {
        // The amount is kept in the product's main unit, with no other unit given.
        super(num, product, amount, product.getMainUnit(), null);
        this.inventory = inventory;
    }
}
