package resto.db.hibernate;

import java.util.Collection;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A mapped property (a field path such as {@code "department"} or {@code "from.account"}) with
 * typed builders of criteria and projections on it.
 */
public class Property<T> {
    @NotNull
    private final String name;

    public Property(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public String getName() {
        return name;
    }

    /** Equal to the value; a null value means the property is NULL. */
    @NotNull
    public Criterion isEqualTo(@Nullable T value) {
        return value == null ? Restrictions.isNull(name) : Restrictions.eq(name, value);
    }

    /** Not equal to the value; a null value means the property is not NULL. */
    @NotNull
    public Criterion isNotEqualTo(@Nullable T value) {
        return value == null ? Restrictions.isNotNull(name) : Restrictions.ne(name, value);
    }

    @NotNull
    public Criterion isNotNull() {
        return Restrictions.isNotNull(name);
    }

    /** One of the values; a null collection restricts nothing and an empty one matches no row. */
    @NotNull
    public Criterion isIn(@Nullable Collection<? extends T> values) {
        if (values == null) {
            return HibernateUtil.and();
        }
        return values.isEmpty() ? HibernateUtil.or() : Restrictions.in(name, values);
    }

    /** One of the values of a part handed out by {@link PropertyUtil#split1}. */
    @SuppressWarnings("unchecked")
    @NotNull
    public Criterion isIn(@NotNull PropertyValues values) {
        return isIn((Collection<? extends T>) values.getValues());
    }

    /** One of the values the subquery selects. */
    @NotNull
    public Criterion isIn(@NotNull DetachedCriteria subquery) {
        return Subqueries.propertyIn(name, subquery);
    }

    /** The property's value as a projection. */
    @NotNull
    public Projection value() {
        return Projections.property(name);
    }

    /** The property as a grouping column whose value is read back from a {@link CriteriaResult}. */
    @NotNull
    public TypedProjection<T> typedGroupValue() {
        return new TypedProjection<>("group", name, Projections.groupProperty(name));
    }

    @Override
    public String toString() {
        return name;
    }
}
