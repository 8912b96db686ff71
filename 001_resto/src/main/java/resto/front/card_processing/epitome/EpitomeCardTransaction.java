/*
 * Persists an Epitome bonus-system operation as a CardTransaction subclass in the single
 * inheritance table, with the discriminator value "Epitome". Besides the common fields it keeps
 * the embedded card, a completion time and a cheque number. The completion time stays null until
 * completed is called.
 */
package resto.front.card_processing.epitome;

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
 * Операция списания/начисления средств на бонусную систему Эпитом
 *
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("Epitome")
public class EpitomeCardTransaction extends CardTransaction {
    
    /**
     * Embedded, so the card's account number is stored as a column of this transaction's row
     * rather than in a separate table.
     */
    @Embedded
    private EpitomeCard epitomeCard;

    // Время завершения операции
    private Date epitomeOperationTime;

    //Номер чека
    private String chequeNumber;

    /**
     * The protected no-argument constructor leaves the card, the operation time and the cheque
     * number unset.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected EpitomeCardTransaction() {
    }

    /**
     * Hands the six common values to CardTransaction and keeps the card; orderId may be null, for
     * example for an operation not tied to an order.
     */
    public EpitomeCardTransaction(Guid cardTransactionId, @Nullable Guid orderId, PaymentSystem paymentSystem, CardTransactionType transactionType, Date transactionTime,
                                  BigDecimal sum, EpitomeCard epitomeCard)
    {
        super(cardTransactionId, orderId, paymentSystem, transactionType, transactionTime, sum);
        this.epitomeCard = epitomeCard;
    }

    public Date getEpitomeOperationTime() {
        return epitomeOperationTime;
    }

    public EpitomeCard getEpitomeCard() {
        return epitomeCard;
    }

    public String getChequeNumber() { return chequeNumber; }

    /**
     * Sets the completion time between the inherited updating() and update() calls, so the change
     * goes through the base class's update bracket.
     */
    public void completed(Date epitomeOperationTime) {
        updating();
        this.epitomeOperationTime = DateUtils.copyDate(epitomeOperationTime);
        update();
    }
}
