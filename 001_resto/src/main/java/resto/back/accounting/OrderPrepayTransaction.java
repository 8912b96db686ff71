/*
 * Records an order prepayment as a deprecated order payment entity that adds no fields or
 * behaviour of its own. It is built only through the event-based constructor of
 * OrderPaymentTransaction.
 */
package resto.back.accounting;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.OrderPaymentEvent;
import resto.front.User;
import resto.front.payment.PaymentType;

@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("OPreT")
@Deprecated
public class OrderPrepayTransaction extends OrderPaymentTransaction {
    protected OrderPrepayTransaction() {}

    public OrderPrepayTransaction(
            @NotNull PaymentType paymentType,
            Account accountFrom,
            Account accountTo,
            BigDecimal sum,
            User counteragentFrom,
            User counteragentTo,
            OrderPaymentEvent event)
    {
        // The event supplies the date, cashier, session, auth data, cause event id and order id,
        // and the transaction type comes from the payment type.
        super(paymentType, accountFrom, accountTo, sum, counteragentFrom, counteragentTo, event);
    }
}
