package resto.back.timetable;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.Entity;

/**
 * A time table whose items may also clash with items of other keys (the same product under two
 * price schedules, say); the subclass says which items clash.
 */
public abstract class ConflictAwareTimeTable<K, T extends Entity & KeyedTimeTableItem<K>> extends TimeTable<K, T> {
    /** Which stored items are checked against the new ones. */
    public enum SearchMode {
        /** The items in effect from the date on, except those coming from the same source as the new item. */
        CURRENT_EXCLUDING
    }

    protected ConflictAwareTimeTable(@NotNull Class<T> itemClass) {
        super(itemClass);
    }

    /** The stored items each new item clashes with; new items without clashes are left out. */
    @NotNull
    public Map<T, Collection<T>> findConflictingItems(@NotNull SearchMode mode, @NotNull Date date, @NotNull Collection<T> newItems) {
        Map<T, Collection<T>> result = new LinkedHashMap<>();
        for (T item : newItems) {
            Collection<T> conflicts = findConflictingItems(mode, date, item);
            if (!conflicts.isEmpty()) {
                result.put(item, conflicts);
            }
        }
        return result;
    }

    @NotNull
    protected abstract Collection<T> findConflictingItems(@NotNull SearchMode mode, @NotNull Date date, @NotNull T item);
}
