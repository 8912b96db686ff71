package resto.back.accounting;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.OrderPaymentEvent;
import resto.db.DefaultNull;
import resto.front.CafeSetup;
import resto.front.payment.NonCashPaymentType;
import resto.front.payment.PaymentSystem;

/**
 * Payment of an order by a non-cash type (card, voucher): the sum moves from the cafe's
 * revenue-incoming account to the type's revenue account; the payment system that took it is kept.
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("CardOT")
public class CardOrderTransaction extends OrderPaymentTransaction {
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    private PaymentSystem paymentSystem;

    protected CardOrderTransaction() {
    }

    public CardOrderTransaction(NonCashPaymentType paymentType, BigDecimal sum, @Nullable PaymentSystem paymentSystem,
            OrderPaymentEvent event) {
        super(paymentType, CafeSetup.getCafe().getAccounts().getRevenueIncoming(), paymentType.getRevenueAccount(),
                sum, null, null, event);
        this.paymentSystem = paymentSystem;
    }
}
