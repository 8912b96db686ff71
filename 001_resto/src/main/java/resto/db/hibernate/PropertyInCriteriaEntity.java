package resto.db.hibernate;

import java.util.Collection;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A property of the entity a criteria runs on, used inside a condition built for one side of it.
 * An accounting transaction specification gets the properties of a transaction side (account,
 * counteragent, product); the department belongs to the whole transaction and is named by this.
 */
public final class PropertyInCriteriaEntity<T> {
    @NotNull
    private final Property<T> property;

    private PropertyInCriteriaEntity(@NotNull Property<T> property) {
        this.property = property;
    }

    /** {@code property} of the AccountingTransaction that the specification's criteria select. */
    @NotNull
    public static <T> PropertyInCriteriaEntity<T> forAccountingTransactionSpecification(@NotNull Property<T> property) {
        return new PropertyInCriteriaEntity<>(property);
    }

    /** See {@link Property#isIn(Collection)}. */
    @NotNull
    public Criterion isIn(@Nullable Collection<? extends T> values) {
        return property.isIn(values);
    }
}
