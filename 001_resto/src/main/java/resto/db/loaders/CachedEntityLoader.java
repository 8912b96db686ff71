package resto.db.loaders;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.Guid;

/**
 * Reads and writes the entities of one root cached entity class (and its subclasses) for the
 * entity manager: all of them, or those of a time window, at start; each changed one on commit.
 */
public abstract class CachedEntityLoader<T extends CachedEntity> {
    /** The root class named in {@code @RootCachedEntity}; set by {@link AllEntityLoaders} when not given. */
    protected Class<T> entityClass;

    protected CachedEntityLoader() {
    }

    protected CachedEntityLoader(@NotNull Class<T> entityClass) {
        this.entityClass = entityClass;
    }

    @NotNull
    public Class<T> getEntityClass() {
        return entityClass;
    }

    /** The entities the cache holds from the start. */
    @NotNull
    public abstract Collection<T> loadAll();

    /** The stored entity of the class with the id, read from the database (not from the cache), or null. */
    @Nullable
    public abstract <E extends CachedEntity> E get(@NotNull Class<E> cls, @NotNull Guid id);

    public abstract void save(@NotNull T entity);

    public abstract void update(@NotNull T entity);

    public abstract void delete(@NotNull T entity);

    /** Whether the entity manager keeps the entities of this loader at all. */
    public boolean isCacheable() {
        return true;
    }

    /**
     * Whether the cache may lack stored entities of this loader (it keeps a part of them), so that
     * they have to be loaded before use.
     */
    public boolean isPreloadRequired() {
        return false;
    }

    /** Whether the entity stays in memory after it is written. */
    public boolean isCachedInMemory(T entity) {
        return true;
    }
}
