package resto.back.accounting.aggregation;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransaction.Part;
import resto.db.hibernate.ComparableProperty;
import resto.utils.math.Decimal;

/** The value a grouped turnover sums. */
public enum ValueField {
    /** The goods amount of the side. */
    AMOUNT,
    /** The transaction's sum. */
    SUM;

    ComparableProperty<Decimal> getProperty(Part side) {
        return this == AMOUNT ? side.getAmount() : AccountingTransaction.SUM;
    }
}
