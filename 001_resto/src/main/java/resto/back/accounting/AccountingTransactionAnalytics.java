/*
 * Groups an account with an optional counteragent and an optional product as an embeddable value
 * mapped by field access. Instances compare by all three references and can be copied. When the
 * account is a Store, an instance can expose the store and product as a pair. Setters are
 * protected, so only subclasses and this package can change the values after construction.
 */
package resto.back.accounting;

import com.google.common.base.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.front.User;

@Embeddable
@MappedSuperclass
@Access(value = AccessType.FIELD)
public class AccountingTransactionAnalytics {

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Account account;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private User counteragent;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private Product product;

    /**
     * Leaves all three references null, account included.
     */
    protected AccountingTransactionAnalytics() {
    }

    public AccountingTransactionAnalytics(Account account, @Nullable User counteragent, @Nullable Product product) {
        this.account = account;
        this.counteragent = counteragent;
        this.product = product;
    }

    /**
     * Copies the three references, not the objects they point to.
     */
    public AccountingTransactionAnalytics(AccountingTransactionAnalytics analytics) {
        this(analytics.account, analytics.counteragent, analytics.product);
    }

    public AccountingTransactionAnalytics(Account account) {
        this(account, null, null);
    }

    public AccountingTransactionAnalytics(Account account, @Nullable User counteragent) {
        this(account, counteragent, null);
    }

    public AccountingTransactionAnalytics(Account account, @Nullable Product product) {
        this(account, null, product);
    }

    public Account getAccount() {
        return account;
    }

    protected void setAccount(Account account) {
        this.account = account;
    }

    @Nullable
    public User getCounteragent() {
        return counteragent;
    }

    protected void setCounteragent(@Nullable User counteragent) {
        this.counteragent = counteragent;
    }

    @Nullable
    public Product getProduct() {
        return product;
    }

    protected void setProduct(@Nullable Product product) {
        this.product = product;
    }

    @Nullable
    public StoreProductPair getStoreProductPair() {
        // Returns a pair only when the account is a Store and a product is set; a plain account
        // with a product, or a store without one, gives null.
        if ((account instanceof Store) && product != null)
            return new StoreProductPair((Store) account, product);
        else
           return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass() rather than instanceof, so an instance of this exact class never equals
        // an AccountingTransactionPart or other subclass instance, even with the same three
        // references.
        if (o == null || getClass() != o.getClass()) return false;
        AccountingTransactionAnalytics that = (AccountingTransactionAnalytics) o;
        // Objects.equal treats two nulls as equal, so two values with no counteragent and no
        // product compare by account alone.
        return Objects.equal(account, that.account) &&
                Objects.equal(counteragent, that.counteragent) &&
                Objects.equal(product, that.product);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(account, counteragent, product);
    }

    /**
     * Названия продукта и контрагента, если они есть, через пробел,
     * затем название счета в квадратных скобках.
     */
    @Override
    public String toString() {
        // Example: product named Milk, no counteragent and account named Main give "Milk [Main]";
        // with all three null the result is empty.
        StringBuilder builder = new StringBuilder();
        if (product != null)
            builder.append(product.getName()).append(' ');
        if (counteragent != null)
            builder.append(counteragent.getName()).append(' ');
        if (account != null)
            builder.append('[').append(account.getName()).append(']');
        return builder.toString();
    }
}
