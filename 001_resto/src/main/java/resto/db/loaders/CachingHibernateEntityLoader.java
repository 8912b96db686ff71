package resto.db.loaders;

import java.util.Collection;

import org.hibernate.criterion.Criterion;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TypedCriteria;

/** Loads a Hibernate-mapped root cached entity class from its own table. */
public class CachingHibernateEntityLoader<T extends CachedEntity> extends CachedEntityLoader<T> {

    public CachingHibernateEntityLoader() {
    }

    protected CachingHibernateEntityLoader(@NotNull Class<T> entityClass) {
        super(entityClass);
    }

    @NotNull
    @Override
    public Collection<T> loadAll() {
        TypedCriteria<T> criteria = TypedCriteria.forClass(entityClass);
        Criterion filter = createLoadCriterion();
        if (filter != null) {
            criteria.add(filter);
        }
        return HibernateSession.execReadonly(criteria::list);
    }

    /** The rows {@link #loadAll()} reads; null for all. */
    @Nullable
    protected Criterion createLoadCriterion() {
        return null;
    }

    @Nullable
    @Override
    public <E extends CachedEntity> E get(@NotNull Class<E> cls, @NotNull Guid id) {
        return HibernateSession.exec(() -> HibernateSession.get().get(cls, id));
    }

    @Override
    public void save(@NotNull T entity) {
        HibernateSession.get().save(entity);
    }

    @Override
    public void update(@NotNull T entity) {
        updateOrMerge(entity);
    }

    @Override
    public void delete(@NotNull T entity) {
        Session session = HibernateSession.get();
        Object stored = session.get(entity.getClass(), entity.getId());
        if (stored != null) {
            session.delete(stored);
            // Sent at once, so that a save of the same id in this session (delete and save again) is an insert after it.
            session.flush();
        }
    }

    /**
     * Writes the entity whether its row exists or not. The cached instance is never attached to
     * the session: Hibernate copies its state into a row object of its own.
     */
    public <S extends T> S updateOrMerge(@NotNull S entity) {
        HibernateSession.get().merge(entity);
        return entity;
    }
}
