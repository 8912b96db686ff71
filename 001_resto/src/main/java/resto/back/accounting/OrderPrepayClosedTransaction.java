/*
 * Closes a prepayment as a deprecated order payment entity. It posts the sum for the given order
 * from the cafe's revenue incoming account to its prepay account.
 */
package resto.back.accounting;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.jetbrains.annotations.NotNull;

import resto.caller.TerminalSessionImpl;
import resto.db.Guid;
import resto.front.CafeSetup;
import resto.front.ICafeSession;
import resto.front.payment.PaymentType;

/**
 * Проводка погашения предоплаты.
 */
@Deprecated
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("OPCT")
public class OrderPrepayClosedTransaction extends OrderPaymentTransaction {

    protected OrderPrepayClosedTransaction() {}

    public OrderPrepayClosedTransaction(@NotNull PaymentType paymentType, BigDecimal sum, ICafeSession cafeSession, Guid orderId) {
        // Unlike the event-based constructor, this one dates the posting with the current time and
        // takes the cashier from TerminalSessionImpl.getUserSafe(). It sets no counteragents, auth
        // data or cause event, and fixes the type to PREPAY_CLOSED instead of deriving it from the
        // payment type.
        super(
                new Date(),
                paymentType,
                CafeSetup.getCafe().getAccounts().getRevenueIncoming(),
                CafeSetup.getCafe().getAccounts().getPrepayAccount(),
                sum,
                null,
                null,
                TerminalSessionImpl.getUserSafe(),
                cafeSession,
                null,
                null,
                orderId,
                TransactionType.PREPAY_CLOSED
        );
    }
}
