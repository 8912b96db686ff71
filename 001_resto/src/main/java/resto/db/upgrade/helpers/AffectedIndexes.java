/*
 * Holds, per index, the DDL that re-creates a removed index or that created a new one. The maps
 * are kept by reference, so clear and add change the caller's maps, and changes the caller makes
 * show through the getters.
 */
package resto.db.upgrade.helpers;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.IndexDescription;

/**
 * The indexes an upgrade script's acceleration removed (with the statement that re-creates each)
 * and created (with the statement that created it).
 */
public class AffectedIndexes {
    @NotNull
    private final Map<IndexDescription, String> removedIndexes;
    @NotNull
    private final Map<IndexDescription, String> createdIndexes;

    /**
     * The maps are not copied; they must be mutable for clear and add to work.
     */
    public AffectedIndexes(@NotNull Map<IndexDescription, String> removedIndexes,
                           @NotNull Map<IndexDescription, String> createdIndexes) {
        this.removedIndexes = removedIndexes;
        this.createdIndexes = createdIndexes;
    }

    @NotNull
    public Map<IndexDescription, String> getRemovedIndexes() {
        return removedIndexes;
    }

    @NotNull
    public Map<IndexDescription, String> getCreatedIndexes() {
        return createdIndexes;
    }

    public boolean isEmpty() {
        return removedIndexes.isEmpty() && createdIndexes.isEmpty();
    }

    public void clear() {
        removedIndexes.clear();
        createdIndexes.clear();
    }

    /**
     * When a key is in both objects, the other object's DDL replaces this one's.
     */
    public void add(@NotNull AffectedIndexes other) {
        removedIndexes.putAll(other.removedIndexes);
        createdIndexes.putAll(other.createdIndexes);
    }
}
