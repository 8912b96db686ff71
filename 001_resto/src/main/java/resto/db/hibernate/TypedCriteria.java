package resto.db.hibernate;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.hibernate.Criteria;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;

/**
 * A criteria query for entities of one class in the thread's Hibernate session, with typed
 * results.
 */
public final class TypedCriteria<T> {
    @NotNull
    private final Class<T> entityClass;
    @NotNull
    private final Criteria criteria;

    private TypedCriteria(@NotNull Class<T> entityClass, @NotNull Criteria criteria) {
        this.entityClass = entityClass;
        this.criteria = criteria;
    }

    /** A query over {@code entityClass} and its subclasses. */
    @NotNull
    public static <T> TypedCriteria<T> forClass(@NotNull Class<T> entityClass) {
        return new TypedCriteria<>(entityClass, HibernateSession.get().createCriteria(entityClass));
    }

    @NotNull
    public TypedCriteria<T> add(@NotNull Criterion criterion) {
        criteria.add(criterion);
        return this;
    }

    @NotNull
    public TypedCriteria<T> addOrder(@NotNull Property<?> property, boolean ascending) {
        criteria.addOrder(ascending ? Order.asc(property.getName()) : Order.desc(property.getName()));
        return this;
    }

    @SuppressWarnings("unchecked")
    @NotNull
    public List<T> list() {
        return criteria.list();
    }

    /**
     * The results read one by one as the caller advances, within the thread's session; the
     * underlying cursor is closed once the last one is read.
     */
    @NotNull
    public Iterator<T> iterator() {
        ScrollableResults results = criteria.scroll(ScrollMode.FORWARD_ONLY);
        return new Iterator<T>() {
            private Boolean hasNext;

            @Override
            public boolean hasNext() {
                if (hasNext == null) {
                    hasNext = results.next();
                    if (!hasNext) {
                        results.close();
                    }
                }
                return hasNext;
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                hasNext = null;
                return entityClass.cast(results.get(0));
            }
        };
    }

    /** The only result, or null if there is none; more than one is an error. */
    @Nullable
    public T uniqueResult() {
        return entityClass.cast(criteria.uniqueResult());
    }

    /** The only result; none or more than one is an error. */
    @NotNull
    public T uniqueResultStrict() {
        T result = uniqueResult();
        if (result == null) {
            throw RestoException.format("No %s found", entityClass.getSimpleName());
        }
        return result;
    }
}
