/*
 * Persists a card-processing transaction made with a jetton card as a row of the shared
 * CardTransaction inheritance mapping, told apart by the discriminator value Jetton. The
 * constructor passes the common fields to CardTransaction and keeps only the embedded card. The
 * jetton operation time and transaction id are never set by code here, so they stay null unless
 * loaded from storage.
 */
package resto.front.card_processing.jetton;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.front.card_processing.CardTransaction;
import resto.front.card_processing.CardTransactionType;
import resto.front.payment.PaymentSystem;

@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("Jetton")
public class JettonCardTransaction extends CardTransaction {

    /**
     * The card's columns are embedded in this entity's own row rather than kept in a separate
     * table.
     */
    @Embedded
    private JettonCard jettonCard;
    private Date jettonOperationTime;
    /**
     * Mapped through the custom GuidType so the Guid value can be stored in a single column.
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid jettonTransactionId;

    @SuppressWarnings("unused")
    @ConstructorWithoutArgs(publicInSharp = true)
    public JettonCardTransaction() {
    }

    public JettonCardTransaction(Guid id, @Nullable Guid orderId, PaymentSystem paymentSystem, CardTransactionType type,
            Date creationTime, BigDecimal sum, JettonCard jettonCard) {
        super(id, orderId, paymentSystem, type, creationTime, sum);
        this.jettonCard = jettonCard;
    }

    public JettonCard getJettonCard() {
        return jettonCard;
    }

    public Date getJettonOperationTime() {
        return jettonOperationTime;
    }

    public Guid getJettonTransactionId() {
        return jettonTransactionId;
    }
}
