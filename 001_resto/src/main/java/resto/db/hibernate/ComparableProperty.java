/*
 * Builds Hibernate Criteria restrictions and projections on a single ordered property, using the
 * name that Property holds. The comparisons wrap Restrictions directly. satisfies turns an
 * IntervalCriteria into a conjunction of at most two bounds, and betweenIncludingLower goes
 * through it. The typed min, max and sum wrap their projections in TypedProjection, so that a
 * CriteriaResult can read each value back by projection.
 */
package resto.db.hibernate;

import org.hibernate.Criteria;
import org.hibernate.criterion.AggregateProjection;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.index.IntervalCriteria;

/**
 * A property of ordered values (dates, numbers, revisions): comparisons, ranges and aggregates.
 */
public class ComparableProperty<T extends Comparable<? super T>> extends Property<T> {

    public ComparableProperty(@NotNull String name) {
        super(name);
    }

    @NotNull
    public Criterion greaterThan(@NotNull T value) {
        return Restrictions.gt(getName(), value);
    }

    @NotNull
    public Criterion greaterOrEquals(@NotNull T value) {
        return Restrictions.ge(getName(), value);
    }

    @NotNull
    public Criterion lessOrEquals(@NotNull T value) {
        return Restrictions.le(getName(), value);
    }

    /** In [from, to). */
    @NotNull
    public Criterion betweenIncludingLower(@NotNull T from, @NotNull T to) {
        // Example: from 5 to 8 gives value >= 5 and value < 8, so 8 itself is left out.
        return satisfies(IntervalCriteria.betweenIncludingLower(from, to));
    }

    /** Within the interval, each bound inclusive or not as it says; a null interval restricts nothing. */
    @NotNull
    public Criterion satisfies(@Nullable IntervalCriteria<T> interval) {
        // An empty conjunction adds no condition, so a null interval, or one with both bounds
        // null, matches every row.
        Conjunction result = Restrictions.conjunction();
        if (interval != null && interval.getFrom() != null) {
            // Example: from 10 inclusive gives value >= 10; exclusive gives value > 10.
            result.add(interval.isFromInclusive() ? greaterOrEquals(interval.getFrom()) : greaterThan(interval.getFrom()));
        }
        if (interval != null && interval.getTo() != null) {
            // Strict less-than has no method of its own here, so Restrictions.lt is called
            // directly.
            result.add(interval.isToInclusive() ? lessOrEquals(interval.getTo()) : Restrictions.lt(getName(), interval.getTo()));
        }
        return result;
    }

    @NotNull
    public Projection min() {
        return Projections.min(getName());
    }

    @NotNull
    public Projection max() {
        return Projections.max(getName());
    }

    @NotNull
    public TypedProjection<T> typedMin() {
        // The first argument is the aggregate's label, passed with the property name and the plain
        // projection; typedMax and typedSum follow the same pattern.
        return new TypedProjection<>("min", getName(), min());
    }

    @NotNull
    public TypedProjection<T> typedMax() {
        return new TypedProjection<>("max", getName(), max());
    }

    /** The sum, read back as the property's own type (Hibernate would read an integer sum as a long). */
    @NotNull
    public TypedProjection<T> typedSum() {
        return new TypedProjection<>("sum", getName(), new AggregateProjection("sum", getName()) {
            @Override
            public Type[] getTypes(Criteria criteria, CriteriaQuery criteriaQuery) {
                // getPropertyName is the name given to this AggregateProjection, so the result
                // type is looked up on the same property being summed.
                return new Type[]{criteriaQuery.getType(criteria, getPropertyName())};
            }
        });
    }
}
