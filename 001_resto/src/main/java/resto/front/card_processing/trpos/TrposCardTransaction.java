/*
 * Stores a card transaction made through the Trpos driver, adding ECR number, ECR receipt number,
 * invoice number, RRN and issuer name to the common CardTransaction data. The full constructor
 * fills only the base fields. The Trpos-specific fields have no setters and are filled through
 * field-access persistence.
 */
package resto.front.card_processing.trpos;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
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
@DiscriminatorValue("Trpos")
public class TrposCardTransaction extends CardTransaction {

    @DefaultNull
    private Integer ecrNumber;
    @DefaultNull
    private Integer ecrReceiptNumber;
    @DefaultNull
    private Integer invoiceNumber;
    @DefaultNull
    private String rrn;
    @DefaultNull
    private String issuerName;

    /**
     * JPA needs a no-argument constructor to instantiate entities when loading them, which is why
     * it exists although none of this code calls it.
     */
    @SuppressWarnings("UnusedDeclaration")
    @ConstructorWithoutArgs(publicInSharp = true)
    public TrposCardTransaction() {
    }

    public TrposCardTransaction(Guid id, @Nullable Guid orderId, PaymentSystem paymentSystem,
            CardTransactionType type, Date timestamp, BigDecimal sum) {
        super(id, orderId, paymentSystem, type, timestamp, sum);
    }

    public Integer getEcrNumber() {
        return ecrNumber;
    }

    public Integer getEcrReceiptNumber() {
        return ecrReceiptNumber;
    }

    public Integer getInvoiceNumber() {
        return invoiceNumber;
    }

    public String getRRN() {
        return rrn;
    }

    public String getIssuerName() {
        return issuerName;
    }

}
