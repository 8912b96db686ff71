package resto.db;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.metadata.ClassMetaData;
import resto.utils.collect.IdentityHashSet;

/**
 * The references of several documents read together (an import): an entity read in it is found by
 * the references of the documents read after it, and a reference to an entity that is neither
 * read nor held by the entity manager gets an uninitialized stand-in (a new instance with only its
 * id), which the entity's own document fills if it comes later. What stays uninitialized must be
 * loaded from elsewhere (see {@link #onInitialized}).
 */
public class UpdatableConversionContext {
    @NotNull
    private final EntityManager entityManager;
    /** Every entity made in this context by its id: read ones and stand-ins. */
    private final Map<Guid, CachedEntity> entities = new HashMap<>();
    private final Collection<CachedEntity> createdEntities = new IdentityHashSet<>();
    private final Collection<CachedEntity> uninitializedEntities = new IdentityHashSet<>();
    @Nullable
    private BiFunction<Class<? extends CachedEntity>, Guid, CachedEntity> forcedEntityLoader;

    private UpdatableConversionContext(@NotNull EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @NotNull
    public static UpdatableConversionContext newInstance(@NotNull EntityManager entityManager) {
        return new UpdatableConversionContext(entityManager);
    }

    /**
     * A loader asked first for every referenced entity not made in this context; when it answers
     * null the entity manager is asked.
     */
    public void setForcedEntityLoader(@Nullable BiFunction<Class<? extends CachedEntity>, Guid, CachedEntity> forcedEntityLoader) {
        this.forcedEntityLoader = forcedEntityLoader;
    }

    /** Every entity this context made: those read and the stand-ins (read-only view). */
    @NotNull
    public Collection<CachedEntity> getCreatedEntities() {
        return Collections.unmodifiableCollection(createdEntities);
    }

    /** The stand-ins whose documents have not been read (read-only view). */
    @NotNull
    public Collection<CachedEntity> getUninitializedEntities() {
        return Collections.unmodifiableCollection(uninitializedEntities);
    }

    /** Marks a stand-in as filled, e.g. with the state of the entity loaded from the database. */
    public void onInitialized(@NotNull CachedEntity entity) {
        uninitializedEntities.remove(entity);
    }

    /** The entity a reference in a document stands for. */
    @NotNull
    CachedEntity resolve(@NotNull Class<? extends CachedEntity> cls, @NotNull Guid id) {
        CachedEntity entity = entities.get(id);
        if (entity == null && forcedEntityLoader != null) {
            entity = forcedEntityLoader.apply(cls, id);
        }
        if (entity == null) {
            entity = entityManager.get(cls, id);
        }
        if (entity == null) {
            entity = (CachedEntity) ClassMetaData.getMetaData(cls).newInstance();
            entity.setId(id);
            entities.put(id, entity);
            createdEntities.add(entity);
            uninitializedEntities.add(entity);
        }
        return entity;
    }

    /**
     * The instance to read an entity's document into, once its id is read: the stand-in made for
     * the id before (or the entity read under it before), else the given new one.
     */
    @NotNull
    CachedEntity adopt(@NotNull CachedEntity entity) {
        CachedEntity known = entities.putIfAbsent(entity.getId(), entity);
        if (known == null) {
            createdEntities.add(entity);
            return entity;
        }
        onInitialized(known);
        return known;
    }
}
