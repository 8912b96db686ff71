package resto.utils.collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.collect.Iterators;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collection helpers.
 */
public final class CollectionsUtil {

    private CollectionsUtil() {
    }

    /** The size, or 0 for null. */
    public static int tryGetSize(@Nullable Collection<?> items) {
        return items == null ? 0 : items.size();
    }

    /** A new mutable list without repeats (null included), keeping first occurrences in order. */
    @NotNull
    public static <T> List<T> filterDuplicates(@NotNull Collection<? extends T> items) {
        return new ArrayList<>(new LinkedHashSet<>(items));
    }

    /** The items for a log or error text, cut after max of them: "a, b, ... (12 total)". */
    @NotNull
    public static String abbreviate(int max, @NotNull Collection<?> items) {
        String shown = items.stream().limit(max).map(String::valueOf).collect(Collectors.joining(", "));
        return items.size() <= max ? shown : shown + ", ... (" + items.size() + " total)";
    }

    public static boolean containsAny(@NotNull Collection<?> items, @NotNull Collection<?> candidates) {
        return !Collections.disjoint(items, candidates);
    }

    /**
     * Whether every element of subset has an element of items that the comparator finds equal,
     * e.g. a case-insensitive containsAll.
     */
    public static <T> boolean containsAll(@NotNull Collection<? extends T> items, @NotNull Collection<? extends T> subset,
                                          @NotNull Comparator<? super T> comparator) {
        return subset.stream().allMatch(s -> items.stream().anyMatch(i -> comparator.compare(i, s) == 0));
    }

    @Nullable
    public static <T> T firstNotNull(@Nullable T first, @Nullable T second) {
        return first != null ? first : second;
    }

    /** The collection itself if it is a set, otherwise a hash set copy, for many contains calls. */
    @NotNull
    public static <T> Collection<T> optimizeForContains(@NotNull Collection<T> items) {
        return items instanceof Set ? items : new HashSet<>(items);
    }

    /** Flattens an iterator of groups into an iterator of their elements, lazily. */
    @NotNull
    public static <T> Iterator<T> ungroupingIterator(@NotNull Iterator<? extends Collection<? extends T>> groups) {
        return Iterators.concat(Iterators.transform(groups, Collection::iterator));
    }
}
