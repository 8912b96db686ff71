/*
 * Walks the persistent fields of each given entity, descending into collections, maps and nested
 * objects, and stops at every root cached entity it meets, which counts as a reference. Each such
 * reference must be held by the entity manager or be in the allowed set. All the missing ones are
 * gathered over every entity first and then reported in one exception.
 */
package resto.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.metadata.ClassMetaData;

/**
 * Checks that entities read from outside (an import) refer only to entities that exist.
 */
public class EntitiesReferenceChecker {

    /**
     * @param allowedEntities entities that count as existing although the entity manager does not
     *                        hold them (those read in the same import), compared by identity
     * @throws RestoException naming the references to entities that are neither held nor allowed
     */
    public void validateAfterDeserialization(@NotNull Iterable<? extends CachedEntity> entities,
                                             @NotNull Set<? extends CachedEntity> allowedEntities) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        List<String> broken = new ArrayList<>();
        for (CachedEntity entity : entities) {
            // The visited set compares by identity and is fresh for each entity, so cycles end,
            // and a missing target reached from two entities is listed once for each. Seeding it
            // with the entity itself skips fields that point back to it.
            Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
            visited.add(entity);
            for (Object value : fieldValues(entity)) {
                check(entity, value, em, allowedEntities, visited, broken);
            }
        }
        if (!broken.isEmpty()) {
            throw RestoException.format("References to missing entities: %s", broken);
        }
    }

    private static void check(@NotNull CachedEntity owner, Object value, @NotNull EntityManager em,
                              @NotNull Set<? extends CachedEntity> allowed, @NotNull Set<Object> visited, @NotNull List<String> broken) {
        if (value == null || !visited.add(value)) {
            return;
        }
        // Only root cached entities count as references and are not entered; other cached entities
        // are nested values, walked like any object. For example, entity A holding the list [B,
        // C], with B held and C neither held nor allowed, adds "A -> C".
        if (value instanceof CachedEntity && ClassMetaData.getMetaData(TypesUtil.getDataClass(value)).isRootCachedEntity()) {
            if (!allowed.contains(value) && !em.contains((CachedEntity) value)) {
                broken.add(owner + " -> " + value);
            }
            return;
        }
        // Collections give their items and maps give keys then values. Classes whose names start
        // with "java", and enums, are leaves. Any other object gives its persistent fields.
        Collection<?> parts = value instanceof Collection ? (Collection<?>) value
                : value instanceof Map ? concat((Map<?, ?>) value)
                : TypesUtil.getDataClass(value).getName().startsWith("java") || TypesUtil.getDataClass(value).isEnum() ? List.of()
                : fieldValues(value);
        for (Object part : parts) {
            check(owner, part, em, allowed, visited, broken);
        }
    }

    @NotNull
    private static Collection<?> concat(@NotNull Map<?, ?> map) {
        List<Object> all = new ArrayList<>(map.keySet());
        all.addAll(map.values());
        return all;
    }

    @NotNull
    private static List<Object> fieldValues(@NotNull Object object) {
        List<Object> values = new ArrayList<>();
        // Fields come from the class metadata and are read by reflection; an access failure
        // becomes an IllegalStateException.
        for (java.lang.reflect.Field field : ClassMetaData.getMetaData(TypesUtil.getDataClass(object)).getPersistentFields()) {
            try {
                values.add(field.get(object));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return values;
    }
}
