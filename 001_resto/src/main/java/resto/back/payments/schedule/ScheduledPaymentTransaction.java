/*
 * Persists a transaction that pays a scheduled payment. It shares the accounting-transaction
 * table, where the discriminator value SPT marks its rows. The payment is named only by its id.
 */
package resto.back.payments.schedule;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.Type;

import resto.back.accounting.AccountingTransaction;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.hibernate.Property;

/** A transaction paying a scheduled payment. */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("SPT")
public class ScheduledPaymentTransaction extends AccountingTransaction {
    /**
     * The property name must match the paymentId field, or queries built on it will not resolve.
     */
    public static final Property<Guid> PAYMENT_ID = new Property<>("paymentId");

    /**
     * A plain id with no entity reference, so a transaction can be loaded without loading its
     * payment.
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    private Guid paymentId;

    /**
     * The no-argument constructor is for Hibernate.
     */
    protected ScheduledPaymentTransaction() {
    }
}
