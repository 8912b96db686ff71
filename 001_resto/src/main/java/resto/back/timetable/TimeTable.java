package resto.back.timetable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.loaders.TimestampedEntityLoader;
import resto.utils.DateUtils;

/**
 * The items of each key following each other in time: inserting an item cuts the one before it
 * short at its start, deleting one lets the one before it grow back (see
 * {@link TimeTableItem#extendDateTo}). By default the items are root cached entities held by the
 * entity manager; a subclass keeping them elsewhere overrides the storage methods.
 */
public abstract class TimeTable<K, T extends Entity & KeyedTimeTableItem<K>> {
    private static final Comparator<TimeTableItem> BY_DATE_FROM = Comparator.comparing(TimeTableItem::getDateFrom);

    @NotNull
    protected final Class<T> itemClass;

    protected TimeTable(@NotNull Class<T> itemClass) {
        this.itemClass = itemClass;
    }

    /**
     * Adds the item. An item of the key starting at the same moment is deleted when
     * {@code replaceSameDate} is set, else it is an error. The item itself ends at the latest
     * where the next item of its key starts.
     */
    public void insertItem(@NotNull T item, boolean replaceSameDate) {
        T previous = null;
        T next = null;
        for (T existing : getAll(item.getKey())) {
            int order = existing.getDateFrom().compareTo(item.getDateFrom());
            if (order == 0) {
                if (!replaceSameDate) {
                    throw RestoException.format("Cannot add %s: %s starts at the same time", item, existing);
                }
                remove(existing);
            } else if (order < 0) {
                previous = existing;
            } else if (next == null) {
                next = existing;
            }
        }
        if (previous != null && previous.getDateTo().after(item.getDateFrom())) {
            changeDateTo(previous, item.getDateFrom(), false);
        }
        if (next != null && item.getDateTo().after(next.getDateFrom())) {
            item.setDateTo(next.getDateFrom());
        }
        save(item);
    }

    /** Replaces the stored item of the same id (if any) by this one. */
    public void insertOrUpdateItem(@NotNull T item, boolean replaceSameDate) {
        T existing = getItem(item.getId());
        if (existing != null) {
            deleteItem(existing.getId(), false);
            item.extendDateTo(DateUtils.MAX_DATE);
        }
        insertItem(item, replaceSameDate);
    }

    /**
     * Deletes the item; the item before it grows over its period (up to the next item).
     *
     * @param failIfAbsent whether a missing item is an error rather than nothing to do
     */
    public void deleteItem(@NotNull Guid id, boolean failIfAbsent) {
        T item = getItem(id);
        if (item == null) {
            if (failIfAbsent) {
                throw RestoException.format("Cannot delete %s %s: no such item", itemClass.getSimpleName(), id);
            }
            return;
        }
        remove(item);
        T previous = null;
        T next = null;
        for (T existing : getAll(item.getKey())) {
            if (existing.getDateFrom().before(item.getDateFrom())) {
                previous = existing;
            } else if (next == null && existing.getDateFrom().after(item.getDateFrom())) {
                next = existing;
            }
        }
        Date end = next == null ? DateUtils.MAX_DATE : next.getDateFrom();
        if (previous != null && previous.getDateTo().before(end)) {
            changeDateTo(previous, end, true);
        }
    }

    /** The items of the key, earliest first. */
    @NotNull
    public List<T> getAll(@NotNull K key) {
        List<T> items = new ArrayList<>(loadItems(key));
        items.sort(BY_DATE_FROM);
        return items;
    }

    /** The item of the key in effect at the date, or null. */
    @Nullable
    public T getByDate(@NotNull K key, @NotNull Date date) {
        return getAll(key).stream().filter(item -> isInEffect(item, date)).findFirst().orElse(null);
    }

    /** The item of each key in effect at the date. */
    @NotNull
    public Map<K, T> getAllByDate(@NotNull Date date) {
        Map<K, T> result = new HashMap<>();
        for (T item : loadItemsByDate(date)) {
            result.put(item.getKey(), item);
        }
        return result;
    }

    /** Hands the items in effect at the date (by key) to the processor. */
    public void processAllByDate(@NotNull Date date, @NotNull Consumer<Map<K, T>> processor) {
        processor.accept(getAllByDate(date));
    }

    protected static boolean isInEffect(@NotNull TimeTableItem item, @NotNull Date date) {
        return !item.getDateFrom().after(date) && item.getDateTo().after(date);
    }

    // ---- storage: root cached entities of the entity manager

    @NotNull
    protected Collection<T> loadItems(@NotNull K key) {
        return RestoServiceLocator.get(EntityManager.class).getAll(itemClass).stream()
                .filter(item -> Objects.equals(item.getKey(), key))
                .collect(Collectors.toList());
    }

    @NotNull
    protected Collection<T> loadItemsByDate(@NotNull Date date) {
        return RestoServiceLocator.get(EntityManager.class).getAll(itemClass).stream()
                .filter(item -> isInEffect(item, date))
                .collect(Collectors.toList());
    }

    @Nullable
    protected T getItem(@NotNull Guid id) {
        return RestoServiceLocator.get(EntityManager.class).get(itemClass, id);
    }

    protected void save(@NotNull T item) {
        ((CachedEntity) item).save();
    }

    /** Cuts the stored item short at the date, or (extend) lets it grow up to the date. */
    protected void changeDateTo(@NotNull T item, @NotNull Date dateTo, boolean extend) {
        CachedEntity entity = (CachedEntity) item;
        entity.updating();
        if (extend) {
            item.extendDateTo(dateTo);
        } else {
            item.setDateTo(dateTo);
        }
        entity.update();
    }

    protected void remove(@NotNull T item) {
        RestoServiceLocator.get(EntityManager.class).deleteAll(Collections.singleton(item));
    }

    /**
     * Loads the items still in effect in the client period (ending after its start); the older
     * ones are read on demand.
     */
    public static class KeyedTimeTableItemLoader<T extends CachedEntity & TimeTableItem> extends TimestampedEntityLoader<T> {
        protected KeyedTimeTableItemLoader(@NotNull Class<T> entityClass) {
            super(entityClass, TimeTableItem.DATE_TO, TimeTableItem::getDateTo, false, false);
        }
    }
}
