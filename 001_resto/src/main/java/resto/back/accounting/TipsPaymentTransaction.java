/*
 * Records a tip paid on an order as a deprecated entity. It posts the tip from the given account
 * to the cafe's revenue incoming account and takes all other data from the payment event.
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
import resto.db.ConstructorWithoutArgs;
import resto.front.CafeSetup;
import resto.front.payment.PaymentType;

/**
 * Транзакция чаевых.
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@Deprecated
@DiscriminatorValue("TipsOT")
public class TipsPaymentTransaction extends OrderPaymentTransaction {
    @ConstructorWithoutArgs(publicInSharp = true)
    protected TipsPaymentTransaction() {}

    public TipsPaymentTransaction(
            @NotNull PaymentType paymentType,
            Account accountFrom,
            BigDecimal sum,
            OrderPaymentEvent event)
    {
        // No counteragents are recorded, and CafeSetup.getCafe() must return a cafe to supply the
        // target account. The transaction type comes from the payment type, not from anything
        // tip-specific.
        super(
            paymentType,
            accountFrom,
            CafeSetup.getCafe().getAccounts().getRevenueIncoming(),
            sum,
            null,
            null,
            event
        );
    }
}
