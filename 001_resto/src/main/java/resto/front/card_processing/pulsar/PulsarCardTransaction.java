/*
 * Persists a card transaction made through the Pulsar processing driver. It adds an embedded block
 * of Pulsar operation data to the common CardTransaction fields. The JPA discriminator "Pulsar"
 * marks its rows among the other card transaction types.
 */
package resto.front.card_processing.pulsar;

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

@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("Pulsar")
public class PulsarCardTransaction extends CardTransaction {

    /**
     * Being embedded, the operation data's columns live in this transaction's own row, not in a
     * separate table.
     */
    @Embedded
    private PulsarOperationData operationData;

    @ConstructorWithoutArgs(publicInSharp = true)
    public PulsarCardTransaction() {
    }

    public PulsarCardTransaction(Guid id, @Nullable Guid orderId, PaymentSystem paymentSystem,
            CardTransactionType type, Date timestamp, BigDecimal sum) {
        super(id, orderId, paymentSystem, type, timestamp, sum);
    }

    public PulsarOperationData getOperationData() {
        return operationData;
    }

    /**
     * update() runs only after the field is assigned, so the inherited update step sees the new
     * data.
     */
    public void setOperationData(PulsarOperationData operationData) {
        this.operationData = operationData;
        update();
    }
}
