package resto.index;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import com.google.common.collect.Ordering;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Entity;
import resto.db.Guid;

/**
 * An indexed view with one key per entity. The entities of a key are sorted by a value (dates,
 * names), then by a unique one (the id), and can be searched by a range of the sort value.
 *
 * @param <U> the unique value that breaks ties of the sort value
 */
public class DefaultIndexedView<E, K, S extends Comparable<? super S>, U> extends IndexedView<E, K, S> {
    @NotNull
    private final Function<? super E, ? extends K> keyFunction;
    @NotNull
    private final Function<? super E, ? extends S> sortFunction;
    @NotNull
    private final Comparator<? super S> sortComparator;

    public DefaultIndexedView(@NotNull String name, @NotNull Function<? super E, ? extends K> keyFunction,
                              @NotNull IndexHashingStrategy hashingStrategy, @NotNull Predicate<? super E> filter,
                              @NotNull Function<? super E, ? extends U> uniqueFunction, @NotNull Comparator<? super U> uniqueComparator,
                              @NotNull Function<? super E, ? extends S> sortFunction, @NotNull Comparator<? super S> sortComparator) {
        this(name, keyFunction, hashingStrategy, filter, uniqueFunction, uniqueComparator, sortFunction, sortComparator, false);
    }

    /** @param uniqueKeys whether a key should have one entity at most ({@link #getUniqueElement} warns otherwise) */
    public DefaultIndexedView(@NotNull String name, @NotNull Function<? super E, ? extends K> keyFunction,
                              @NotNull IndexHashingStrategy hashingStrategy, @NotNull Predicate<? super E> filter,
                              @NotNull Function<? super E, ? extends U> uniqueFunction, @NotNull Comparator<? super U> uniqueComparator,
                              @NotNull Function<? super E, ? extends S> sortFunction, @NotNull Comparator<? super S> sortComparator,
                              boolean uniqueKeys) {
        super(name, hashingStrategy, filter, order(uniqueFunction, uniqueComparator, sortFunction, sortComparator), uniqueKeys);
        this.keyFunction = keyFunction;
        this.sortFunction = sortFunction;
        this.sortComparator = Comparator.nullsFirst(sortComparator);
    }

    /** A view of all entities, sorted by the natural order of the sort value, then by id. */
    @NotNull
    public static <E extends Entity, K, S extends Comparable<? super S>> DefaultIndexedView<E, K, S, Guid> createIndexedView(
            @NotNull String name, @NotNull Function<? super E, ? extends K> keyFunction,
            @NotNull Function<? super E, ? extends S> sortFunction, @NotNull IndexHashingStrategy hashingStrategy) {
        return new DefaultIndexedView<>(name, keyFunction, hashingStrategy, e -> true, Entity::getId, Ordering.natural(),
                sortFunction, Ordering.natural());
    }

    /** Sort value first, the unique value breaks ties, so that distinct entities never compare equal. */
    @NotNull
    static <E, S, U> Comparator<E> order(@NotNull Function<? super E, ? extends U> uniqueFunction, @NotNull Comparator<? super U> uniqueComparator,
                                         @NotNull Function<? super E, ? extends S> sortFunction, @NotNull Comparator<? super S> sortComparator) {
        Comparator<E> bySort = Comparator.comparing(sortFunction, Comparator.nullsFirst(sortComparator));
        return bySort.thenComparing(uniqueFunction, Comparator.nullsFirst(uniqueComparator));
    }

    @NotNull
    @Override
    protected Collection<? extends K> keysOf(@NotNull E entity) {
        return Collections.singletonList(keyFunction.apply(entity));
    }

    /** The entities of the key whose sort value lies in the interval, in the view's order. */
    @NotNull
    public List<E> searchRange(@Nullable K key, @Nullable IntervalCriteria<S> interval) {
        return inRange(getAll(key), interval);
    }

    /** The entities of all keys whose sort value lies in the interval, by the view's order. */
    @NotNull
    public List<E> searchRangeUnion(@Nullable IntervalCriteria<S> interval) {
        List<E> result = inRange(getAllIndexed(), interval);
        result.sort(order);
        return result;
    }

    @NotNull
    private List<E> inRange(@NotNull List<E> entities, @Nullable IntervalCriteria<S> interval) {
        if (interval == null) {
            return entities;
        }
        return entities.stream().filter(e -> {
            S value = sortFunction.apply(e);
            if (interval.getFrom() != null) {
                int cmp = sortComparator.compare(value, interval.getFrom());
                if (cmp < 0 || cmp == 0 && !interval.isFromInclusive()) {
                    return false;
                }
            }
            if (interval.getTo() != null) {
                int cmp = sortComparator.compare(value, interval.getTo());
                return cmp < 0 || cmp == 0 && interval.isToInclusive();
            }
            return true;
        }).collect(Collectors.toList());
    }
}
