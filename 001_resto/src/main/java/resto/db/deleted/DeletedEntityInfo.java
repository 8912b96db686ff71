/*
 * Pairs a CachedEntity subclass with a Guid for an entity known only from its deletion. Both are
 * set once in the constructor and are declared not null.
 */
package resto.db.deleted;

import org.jetbrains.annotations.NotNull;

import resto.db.CachedEntity;
import resto.db.Guid;

/** An entity known only as deleted: its class and id. */
public class DeletedEntityInfo {
    @NotNull
    private final Class<? extends CachedEntity> entityClass;
    @NotNull
    private final Guid id;

    public DeletedEntityInfo(@NotNull Class<? extends CachedEntity> entityClass, @NotNull Guid id) {
        this.entityClass = entityClass;
        this.id = id;
    }

    @NotNull
    public Class<? extends CachedEntity> getEntityClass() {
        return entityClass;
    }

    @NotNull
    public Guid getId() {
        return id;
    }

    @Override
    public String toString() {
        // Uses the simple class name, so a class named Product with its id prints as Product(id,
        // deleted).
        return entityClass.getSimpleName() + "(" + id + ", deleted)";
    }
}
