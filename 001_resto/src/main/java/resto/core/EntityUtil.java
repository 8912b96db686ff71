package resto.core;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.Hibernate;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.TypesUtil;
import resto.db.Updatable;
import resto.db.XMLConverter;
import resto.db.metadata.ClassMetaData;

/**
 * Entities sent by value from a client: a detached copy is merged into the cached entity of its id
 * by copying its {@link Updatable} fields, or saved as a new entity when there is none.
 */
public final class EntityUtil {
    private EntityUtil() {
    }

    /** The cached entity the value is a copy of, or null for a new one. */
    @Nullable
    public static <T extends CachedEntity> T getOriginalEntity(@NotNull ByValue<T> value) {
        return RestoServiceLocator.get(EntityManager.class).get(TypesUtil.getDataClass(value.value()), value.value().getId());
    }

    /** Saves the value as a new entity and returns it. */
    @NotNull
    public static <T extends CachedEntity> T saveEntity(@NotNull ByValue<T> value) {
        T entity = value.value();
        entity.save();
        return entity;
    }

    /**
     * Copies the {@link Updatable} fields of the value into the cached entity of its id and returns
     * that entity.
     *
     * @throws RestoException if there is no such entity
     */
    @NotNull
    public static <T extends CachedEntity> T updateEntity(@NotNull ByValue<T> value) {
        T original = getOriginalEntity(value);
        if (original == null) {
            throw RestoException.format("Cannot update %s: no such entity", value.value());
        }
        if (original != value.value()) {
            original.updating();
            for (Field field : ClassMetaData.getMetaData(TypesUtil.getDataClass(original)).getUpdatableFields()) {
                try {
                    field.set(original, field.get(value.value()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        original.update();
        return original;
    }

    /** {@link #updateEntity} when the entity is cached, else {@link #saveEntity}. */
    @NotNull
    public static <T extends CachedEntity> T saveOrUpdateEntity(@NotNull ByValue<T> value) {
        return getOriginalEntity(value) != null ? updateEntity(value) : saveEntity(value);
    }

    /** A deep copy (see {@link XMLConverter#deepClone}). */
    public static <T> T deepClone(T value) {
        return XMLConverter.INSTANCE.deepClone(value);
    }

    /** Loads the lazy Hibernate proxies and collections held in the entity's fields. */
    public static void ensureInitialized(@NotNull Object entity) {
        Object object = Hibernate.unproxy(entity);
        for (Field field : ClassMetaData.getMetaData(object.getClass()).getPersistentFields()) {
            try {
                Hibernate.initialize(field.get(object));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** "Name: count" for each key, e.g. of entities per class, joined by commas. */
    @NotNull
    public static String formatEntitiesCounts(@NotNull Map<String, ? extends Collection<?>> entitiesByName) {
        return entitiesByName.entrySet().stream()
                .map(e -> e.getKey() + ": " + e.getValue().size())
                .collect(Collectors.joining(", "));
    }

    @NotNull
    public static List<Guid> getEntitiesIds(@NotNull Collection<? extends Entity> entities) {
        return entities.stream().map(Entity::getId).collect(Collectors.toList());
    }
}
