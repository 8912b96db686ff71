package resto.back.accounting.aggregation;

import java.util.Collection;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransaction;
import resto.db.PersistedEntity;
import resto.db.hibernate.Property;

/** A column a grouped turnover can be grouped and filtered by. */
public enum GroupField {
    ACCOUNT,
    COUNTERAGENT,
    PRODUCT,
    /** The department of the whole transaction, the same for both sides. */
    DEPARTMENT;

    /** The column on the {@code from} side if {@code from}, else on the {@code to} side. */
    Property<?> getProperty(boolean from) {
        AccountingTransaction.Part side = from ? AccountingTransaction.FROM : AccountingTransaction.TO;
        switch (this) {
            case ACCOUNT:
                return side.getAccount();
            case COUNTERAGENT:
                return side.getCounteragent();
            case PRODUCT:
                return side.getProduct();
            default:
                return AccountingTransaction.DEPARTMENT;
        }
    }

    /** The column of the side holds one of the values; null values restrict nothing. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Criterion isIn(boolean from, @Nullable Collection<? extends PersistedEntity> values) {
        return ((Property) getProperty(from)).isIn(values);
    }
}
