package resto.back.accounting;

import org.hibernate.criterion.Criterion;

import resto.back.store.Product;
import resto.db.hibernate.Property;
import resto.front.User;

/**
 * A condition on one side of the transactions: built once for the {@code from} side and once for
 * the {@code to} side, from the properties of that side.
 */
@FunctionalInterface
public interface AccountingTransactionSpecification {
    Criterion getCriterion(Property<Account> accountProperty, Property<User> counteragentProperty,
            Property<Product> productProperty, boolean fromFlag);
}
