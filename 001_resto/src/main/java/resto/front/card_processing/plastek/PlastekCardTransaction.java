/*
 * Persists a Plastek card transaction in the shared CardTransaction mapping under discriminator
 * Plastek, with the card's number, PIN and type embedded in the same row. A new transaction starts
 * with Plastek transaction id -1 and no operation time. completed later stores the operation time
 * and id it is given, and the terminal id is set on its own and may stay null.
 */
package resto.front.card_processing.plastek;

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
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.front.card_processing.CardTransaction;
import resto.front.card_processing.CardTransactionType;
import resto.front.payment.PaymentSystem;

@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("Plastek")

public class PlastekCardTransaction extends CardTransaction {

    @Embedded
    private PlastekCard plastekCard;

    /**
     * Kept as text exactly as passed to completed; the verify report prints the inherited date
     * instead.
     */
    private String plastekOperationTime;
    private Integer plastekTransactionId;

    /**
     * Starts as null in storage until setTerminalId is called.
     */
    @DefaultNull
    private String terminalId;

    @ConstructorWithoutArgs(publicInSharp = true)
    public PlastekCardTransaction() {
    }

    public PlastekCardTransaction(Guid id, @Nullable Guid orderId, PaymentSystem paymentSystem, CardTransactionType type,
                                  Date creationTime, BigDecimal sum,
                                  PlastekCard plastekCard) {
        super(id, orderId, paymentSystem, type, creationTime, sum);
        this.plastekCard = plastekCard;
        // -1 marks a transaction that has not yet gone through completed; PlastekVerifyResult
        // prints the value as it stands.
        this.plastekTransactionId = -1;
    }

    public PlastekCard getPlastekCard() {
        return plastekCard;
    }

    public String getPlastekOperationTime() {
        return plastekOperationTime;
    }

    public Integer getPlastekTransactionId() {
        return plastekTransactionId;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    /**
     * update() is called first, and the operation time and transaction id are assigned after it.
     */
    public void completed(String plastekOperationTime, Integer plastekTransactionId) {
        this.update();
        this.plastekOperationTime = plastekOperationTime;
        this.plastekTransactionId = plastekTransactionId;
    }
}
