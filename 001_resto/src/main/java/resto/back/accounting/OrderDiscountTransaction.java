/*
 * Posts a receipt discount within a cafe session as an entity. The discounted sum moves from the
 * given account to the cafe's discounts account, and the only extra data kept is the session.
 */
package resto.back.accounting;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import resto.front.CafeSetup;
import resto.front.ICafeSession;

/**
 * Проводка скидки на чек.
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("ODiscT")
public class OrderDiscountTransaction extends CafeSessionTransaction {
    protected OrderDiscountTransaction() {}

    public OrderDiscountTransaction(Date date, BigDecimal sumDiscounted, ICafeSession session, Account accountFrom) {
        // The arguments follow the same order as the CafeSessionTransaction call in
        // OrderPaymentTransaction. The nulls leave both counteragents, the cashier, the auth data
        // and the cause event id unset.
        super(
            date,
            TransactionType.DISCOUNT,
            accountFrom,
            CafeSetup.getCafe().getAccounts().getDiscountsAccount(),
            sumDiscounted,
            null,
            null,
            null,
            session,
            null,
            null
        );
    }
}
