/*
 * Keeps a read-only snapshot of the revision bounds found for each replicated class. Callers build
 * it only through create, which passes both maps to the private constructor, and then read them
 * back through the two getters. The maps are wrapped as unmodifiable views rather than copied, so
 * later changes the caller makes to its own maps still show through.
 */
package resto.replication.export;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.CachedEntity;
import resto.utils.Pair;

/**
 * The revisions stored for each replicated class: (max, min) of its entities (nulls when it has
 * none) and the max revision of its deletions (null when none).
 */
public final class SelectedRevision {
    /**
     * Each pair holds the max revision first and the min second, so records at revisions 5 and 9
     * give (9, 5).
     */
    @NotNull
    private final Map<Class<? extends CachedEntity>, Pair<Integer, Integer>> revisions;
    @NotNull
    private final Map<Class<? extends CachedEntity>, Integer> deletedEntitiesRevisions;

    private SelectedRevision(@NotNull Map<Class<? extends CachedEntity>, Pair<Integer, Integer>> revisions,
                             @NotNull Map<Class<? extends CachedEntity>, Integer> deletedEntitiesRevisions) {
        // The wrapping only stops writes made through the getters.
        this.revisions = Collections.unmodifiableMap(revisions);
        this.deletedEntitiesRevisions = Collections.unmodifiableMap(deletedEntitiesRevisions);
    }

    @NotNull
    public static SelectedRevision create(@NotNull Map<Class<? extends CachedEntity>, Pair<Integer, Integer>> revisions,
                                          @NotNull Map<Class<? extends CachedEntity>, Integer> deletedEntitiesRevisions) {
        return new SelectedRevision(revisions, deletedEntitiesRevisions);
    }

    @NotNull
    public Map<Class<? extends CachedEntity>, Pair<Integer, Integer>> getRevisions() {
        return revisions;
    }

    @NotNull
    public Map<Class<? extends CachedEntity>, Integer> getDeletedEntitiesRevisions() {
        return deletedEntitiesRevisions;
    }
}
