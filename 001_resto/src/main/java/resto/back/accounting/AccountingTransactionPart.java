/*
 * Adds an optional amount to the account, counteragent and product analytics, forming an
 * embeddable part of an accounting transaction. Constructors take BigDecimal and store it as
 * Decimal, and getAmount converts back through DecimalUtils.guardNulls. Equality, hashing and text
 * include the amount on top of what the parent class compares and prints.
 */
package resto.back.accounting;

import com.google.common.base.Objects;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.front.User;
import resto.utils.DecimalUtils;
import resto.utils.math.Decimal;

@Embeddable
@Access(value = AccessType.FIELD)
public class AccountingTransactionPart extends AccountingTransactionAnalytics {

    @Type(type = "resto.db.hibernate.type.DecimalType")
    @Nullable
    private Decimal amount;

    protected AccountingTransactionPart() {
    }

    public AccountingTransactionPart(AccountingTransactionPart part) {
        // Copies through the getters, so the amount goes through getAmount's guardNulls conversion
        // before being stored again.
        this(part.getAccount(), part.getCounteragent(), part.getProduct(), part.getAmount());
    }

    public AccountingTransactionPart(AccountingTransactionAnalytics analytics, BigDecimal amount) {
        super(analytics);
        this.amount = Decimal.valueOf(amount);
    }

    public AccountingTransactionPart(Account account) {
        this(account, null);
    }

    public AccountingTransactionPart(Account account, @Nullable User counteragent) {
        this(account, counteragent, null, null);
    }

    public AccountingTransactionPart(Account account, @Nullable Product product, @Nullable BigDecimal amount) {
        this(account, null, product, amount);
    }

    /**
     * The store of the pair becomes the account, and the counteragent is left null.
     */
    public AccountingTransactionPart(StoreProductPair storeProduct, @Nullable BigDecimal amount) {
        this(storeProduct.getStore(), null, storeProduct.getProduct(), amount);
    }

    public AccountingTransactionPart(@NotNull Account account, @Nullable User counteragent, @Nullable Product product, @Nullable BigDecimal amount) {
        super(account, counteragent, product);
        this.amount = Decimal.valueOf(amount);
    }

    public @NotNull
    BigDecimal getAmount() {
        // The field may be null; guardNulls is applied before toBigDecimal so that the result can
        // be declared not-null.
        return DecimalUtils.guardNulls(amount).toBigDecimal();
    }

    public void setAmount(@Nullable BigDecimal amount) {
        this.amount = Decimal.valueOf(amount);
    }

    /**
     * Возвращает изменяемую копию части проводки.
     */
    public ModifiableAccountingTransactionPart getModifiable() {
        return new ModifiableAccountingTransactionPart(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof accepts subclasses here, but super.equals then requires the exact same class,
        // so parts of different classes never compare equal.
        if (!(o instanceof AccountingTransactionPart)) return false;
        AccountingTransactionPart that = (AccountingTransactionPart) o;
        return super.equals(that) &&
                Objects.equal(amount, that.amount);
    }

    @Override
    public int hashCode() {
        // Computes parent hash * 31 plus the amount's hash, using 0 for a null amount, so it
        // covers the same four values that equals compares.
        return super.hashCode() * 31 + (amount != null ? amount.hashCode() : 0);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (amount != null)
            builder.append(amount).append('*');
        builder.append(super.toString());
        return builder.toString();
    }

    public AccountingTransactionPart unmodifiable() {
        // Returns this same instance, not a copy.
        return this;
    }
}
