/*
 * Holds one replication package as three read-only groups: the entities being exported or
 * imported, the entities they only reference that the peer lacks, and the deletions. The
 * constructor copies each input into an unmodifiable map by id, or an unmodifiable list, so later
 * changes to the given collections do not show. DataReplicator.export builds it with no missing
 * referenced entities, and importResult saves the existing values in map order before it handles
 * the deletions.
 */
package resto.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.deleted.DeletedEntityInfo;

/**
 * The entities of one replication package: those exported (or imported), those only referenced by
 * them that the peer lacks, and the deletions. Entities are keyed by id in the given order.
 */
public class EntitiesExport<T extends CachedEntity> {
    /**
     * Keyed by entity id in the order given. This map and the other two collections are
     * unmodifiable views that the getters hand out as they are.
     */
    @NotNull
    private final Map<Guid, T> existingEntities;
    @NotNull
    private final Map<Guid, T> missingReferencedEntities;
    @NotNull
    private final List<DeletedEntityInfo> deletedEntities;

    public EntitiesExport(@NotNull Collection<? extends T> existingEntities, @NotNull Collection<? extends T> missingReferencedEntities,
                          @NotNull Collection<DeletedEntityInfo> deletedEntities) {
        this.existingEntities = byId(existingEntities);
        this.missingReferencedEntities = byId(missingReferencedEntities);
        // Copied first, then wrapped, so the caller's collection can change afterwards without
        // affecting the package.
        this.deletedEntities = Collections.unmodifiableList(new ArrayList<>(deletedEntities));
    }

    @NotNull
    private static <T extends CachedEntity> Map<Guid, T> byId(@NotNull Collection<? extends T> entities) {
        Map<Guid, T> result = new LinkedHashMap<>();
        // A repeated id keeps its first position in the order but holds the last entity given for
        // it.
        entities.forEach(entity -> result.put(entity.getId(), entity));
        return Collections.unmodifiableMap(result);
    }

    @NotNull
    public Map<Guid, T> getExistingEntities() {
        return existingEntities;
    }

    @NotNull
    public Map<Guid, T> getMissingReferencedEntities() {
        return missingReferencedEntities;
    }

    @NotNull
    public List<DeletedEntityInfo> getDeletedEntities() {
        return deletedEntities;
    }
}
