/*
 * Records one inventory correction as an accounting transaction of type INVENTORY_CORRECTION. The
 * constructor builds two parts for the event's product with the same amount, one on the event's
 * store and one on the given account. It also keeps a many-to-one link back to the event.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.db.Guid;
import resto.db.hibernate.Property;

/**
 * The correction an inventory makes: the amount moves from the store to the surplus or shortage
 * account (a negative amount brings goods into the store).
 */
@Entity
@Access(AccessType.FIELD)
@DiscriminatorValue("PIC")
public class ProductInventoryCorrection extends AccountingTransaction {
    /**
     * The string names the field below, so renaming that field means changing it here too.
     */
    public static final Property<ProductInventoryEvent> INVENTORY_EVENT = new Property<>("inventoryEvent");

    @ManyToOne
    private ProductInventoryEvent inventoryEvent;

    /**
     * JPA needs this no-argument constructor to build loaded rows.
     */
    protected ProductInventoryCorrection() {
    }

    public ProductInventoryCorrection(@NotNull Date date, @NotNull Account account, @NotNull BigDecimal amount,
                                      @NotNull ProductInventoryEvent event) {
        // The session id and the inventory id, number, conception and item id are all read from
        // the event, so the event must carry them before this call.
        super(Guid.next(), new TransactionSettings(date, TransactionType.INVENTORY_CORRECTION,
                        new AccountingTransactionPart(event.getStore(), event.getProduct(), amount),
                        new AccountingTransactionPart(account, event.getProduct(), amount))
                        .sessionId(event.getSessionId()),
                event.getInventoryId(), event.getInventoryNumber(), event.getConception(), event.getInventoryItemId());
        // Kept besides the copied values so corrections can be looked up by their event through
        // INVENTORY_EVENT.
        this.inventoryEvent = event;
    }
}
