package resto.db.loaders;

import java.util.Date;
import java.util.function.Function;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.hibernate.ComparableProperty;
import resto.utils.DateInterval;

/**
 * Loads the entities of a Hibernate class whose timestamp falls into the client period (from
 * {@link EntityManager#getClientPeriodStartDate()} on); older ones are loaded on demand
 * ({@code AbstractMemoryEntityManager.getOrLoadCachedEntity}).
 */
public class TimestampedEntityLoader<T extends CachedEntity> extends CachingHibernateEntityLoader<T> {
    @NotNull
    private final ComparableProperty<Date> dateProperty;
    @NotNull
    private final Function<? super T, Date> dateFunction;
    /** Whether entities without a timestamp (open-ended ones) are loaded too. */
    private final boolean nullDateLoaded;
    /** Whether every entity is loaded, whatever its timestamp. */
    private final boolean loadAll;

    public TimestampedEntityLoader(@NotNull Class<T> entityClass, @NotNull ComparableProperty<Date> dateProperty,
                                   @NotNull Function<? super T, Date> dateFunction, boolean nullDateLoaded, boolean loadAll) {
        super(entityClass);
        this.dateProperty = dateProperty;
        this.dateFunction = dateFunction;
        this.nullDateLoaded = nullDateLoaded;
        this.loadAll = loadAll;
    }

    @Nullable
    @Override
    protected Criterion createLoadCriterion() {
        if (loadAll) {
            return null;
        }
        return createFilterCriterion(new DateInterval(RestoServiceLocator.get(EntityManager.class).getClientPeriodStartDate(), null));
    }

    /** Entities whose timestamp lies in the interval (from inclusive, to exclusive; null bounds are open). */
    @NotNull
    protected Criterion createFilterCriterion(@Nullable DateInterval dateInterval) {
        Criterion criterion = Restrictions.conjunction();
        if (dateInterval != null && dateInterval.getDateFrom() != null) {
            criterion = Restrictions.and(criterion, dateProperty.greaterOrEquals(dateInterval.getDateFrom()));
        }
        if (dateInterval != null && dateInterval.getDateTo() != null) {
            criterion = Restrictions.and(criterion, Restrictions.lt(dateProperty.getName(), dateInterval.getDateTo()));
        }
        return nullDateLoaded ? Restrictions.or(criterion, Restrictions.isNull(dateProperty.getName())) : criterion;
    }

    /** Unless every entity is loaded, the cache lacks those older than the client period. */
    @Override
    public boolean isPreloadRequired() {
        return !loadAll;
    }

    /** Entities older than the client period are written but not kept in memory. */
    @Override
    public boolean isCachedInMemory(T entity) {
        if (loadAll) {
            return true;
        }
        Date date = dateFunction.apply(entity);
        return date == null ? nullDateLoaded
                : !date.before(RestoServiceLocator.get(EntityManager.class).getClientPeriodStartDate());
    }
}
