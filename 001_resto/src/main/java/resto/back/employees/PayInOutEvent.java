/*
 * Records a cash movement for a till as a persisted event: the transaction type says which kind it
 * is, and the sum is stored as given. The values are fixed at construction and only read
 * afterwards.
 */
package resto.back.employees;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;

import org.hibernate.annotations.Type;

import resto.back.accounting.TransactionType;
import resto.event.RestoEvent;

/** Cash paid into or taken out of a till (PAYIN, PAYOUT) or collected from it (PAY_COLLECTION). */
@Entity
@Access(AccessType.FIELD)
public class PayInOutEvent extends RestoEvent {
    /**
     * Stored as text through TransactionTypeMapping, in a column of at most 50 characters.
     */
    @Type(type = "resto.back.accounting.TransactionTypeMapping")
    @Column(length = 50)
    private TransactionType type;

    private BigDecimal sum;

    /**
     * The no-argument constructor is for Hibernate.
     */
    protected PayInOutEvent() {
    }

    public PayInOutEvent(Date date, TransactionType type, BigDecimal sum) {
        super(date);
        this.type = type;
        this.sum = sum;
    }

    public TransactionType getType() {
        return type;
    }

    public BigDecimal getSum() {
        return sum;
    }
}
