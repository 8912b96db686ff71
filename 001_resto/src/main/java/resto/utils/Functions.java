package resto.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collection helpers built on functions and predicates (Guava's extend the java.util.function ones,
 * so both kinds are accepted).
 */
public final class Functions {

    private Functions() {
    }

    /** A new list of the items the predicate accepts, in the collection's order. */
    @NotNull
    public static <T> Collection<T> filter(@NotNull Collection<? extends T> items, @NotNull Predicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        for (T item : items) {
            if (predicate.test(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /** The first item the predicate accepts, or null. */
    @Nullable
    public static <T> T chooseFirst(@NotNull Iterable<? extends T> items, @NotNull Predicate<? super T> predicate) {
        for (T item : items) {
            if (predicate.test(item)) {
                return item;
            }
        }
        return null;
    }

    /** Aggregates a group to its first element. */
    @NotNull
    public static <T> Aggregator<T> firstElementAggregator() {
        return items -> items.isEmpty() ? null : items.iterator().next();
    }

    /** Orders items by the natural order of a key taken from each. */
    @NotNull
    public static <T, C extends Comparable<? super C>> Comparator<T> transformComparator(@NotNull Function<? super T, ? extends C> key) {
        return Comparator.comparing(key);
    }

    /**
     * Groups the items by key, keeping the order in which keys first appear, and folds each group
     * with the aggregator.
     */
    @NotNull
    public static <K, T> Map<K, T> transformToMap(@NotNull Collection<? extends T> items,
                                                  @NotNull Function<? super T, ? extends K> key,
                                                  @NotNull Aggregator<T> aggregator) {
        Map<K, List<T>> groups = new LinkedHashMap<>();
        for (T item : items) {
            groups.computeIfAbsent(key.apply(item), k -> new ArrayList<>()).add(item);
        }
        Map<K, T> result = new LinkedHashMap<>();
        groups.forEach((k, group) -> result.put(k, aggregator.aggregate(group)));
        return result;
    }
}
