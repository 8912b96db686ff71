/*
 * Persists a Hoist bonus-system operation as a CardTransaction subclass in the single inheritance
 * table, with the discriminator value "Hoist". It embeds the HoistCard, so the room number is
 * stored in the transaction's row. The completion time stays null after construction and is set
 * only by completed.
 */
package resto.front.card_processing.hoist;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.front.card_processing.CardTransaction;
import resto.front.card_processing.CardTransactionType;
import resto.front.payment.PaymentSystem;
import resto.utils.DateUtils;

/**
 * Операция списания/начисления средств на бонусную систему Hoist
 *
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("Hoist")
public class HoistCardTransaction extends CardTransaction {
    
    @Embedded
    private HoistCard hoistCard;

    // Время завершения операции
    private Date hoistOperationTime;

    /**
     * The protected no-argument constructor leaves the card and the operation time unset.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected HoistCardTransaction() {
    }

    /**
     * Passes the six common values to CardTransaction and keeps the card; orderId may be null.
     */
    public HoistCardTransaction(
            Guid cardTransactionId, @Nullable Guid orderId, PaymentSystem paymentSystem, CardTransactionType transactionType, Date transactionTime,
            BigDecimal sum, String terminalID, HoistCard hoistCard)
    {
        super(cardTransactionId, orderId, paymentSystem, transactionType, transactionTime, sum);
        this.hoistCard = hoistCard;
    }

    public Date getHoistOperationTime() {
        return hoistOperationTime;
    }

    public HoistCard getHoistCard() {
        return hoistCard;
    }

    /**
     * Records the completion time between the inherited updating() and update() calls, keeping the
     * change inside the base class's update bracket.
     */
    public void completed(Date hoistOperationTime) {
        updating();
        this.hoistOperationTime = DateUtils.copyDate(hoistOperationTime);
        update();
    }
}
