/*
 * Persists an Edelweiss bonus-system operation as a CardTransaction subclass, stored in the single
 * inheritance table and told apart by the discriminator value "Edelweiss". The card is embedded,
 * so its room number is stored in the transaction's own row. The operation time stays null after
 * construction and is set only through completed.
 */
package resto.front.card_processing.edelweiss;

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
 * Операция списания/начисления средств на бонусную систему Эдельвейс
 *
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("Edelweiss")
public class EdelweissCardTransaction extends CardTransaction {
    
    //карта гостя
    @Embedded
    private EdelweissCard edelweissCard;

    // Время завершения операции
    private Date edelweissOperationTime;

    /**
     * The protected no-argument constructor leaves the card and the operation time unset.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected EdelweissCardTransaction() {
    }

    /**
     * Passes the six common values to CardTransaction and keeps only the card itself; orderId may
     * be null.
     */
    public EdelweissCardTransaction(Guid cardTransactionId, @Nullable Guid orderId, PaymentSystem paymentSystem, CardTransactionType transactionType, Date transactionTime,
                                    BigDecimal sum, EdelweissCard edelweissCard)
    {
        super(cardTransactionId, orderId, paymentSystem, transactionType, transactionTime, sum);
        this.edelweissCard = edelweissCard;
    }

    public Date getEdelweissOperationTime() {
        return edelweissOperationTime;
    }

    public EdelweissCard getEdelweissCard() {
        return edelweissCard;
    }

    /**
     * Records when the Edelweiss operation finished. The assignment sits between the inherited
     * updating() and update() calls, so the change is made inside the base class's update bracket
     * and not on its own.
     */
    public void completed(Date edelweissOperationTime) {
        updating();
        this.edelweissOperationTime = DateUtils.copyDate(edelweissOperationTime);
        update();
    }
}
