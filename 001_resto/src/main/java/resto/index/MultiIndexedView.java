/*
 * Indexes each entity under every key its key function returns, so one entity can sit in several
 * keys' lists. On each index call the base view asks keysOf for the keys, drops those the hashing
 * strategy rejects, and keeps each key's entities sorted by the comparator built here from the
 * unique and sort functions.
 */
package resto.index;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/** An indexed view where an entity has several keys (e.g. each role of a user). */
public class MultiIndexedView<E, K, S, U> extends IndexedView<E, K, S> {
    @NotNull
    private final Function<? super E, ? extends Collection<? extends K>> keysFunction;

    public MultiIndexedView(@NotNull String name, @NotNull Function<? super E, ? extends Collection<? extends K>> keysFunction,
                            @NotNull IndexHashingStrategy hashingStrategy, @NotNull Predicate<? super E> filter,
                            @NotNull Function<? super E, ? extends U> uniqueFunction, @NotNull Comparator<? super U> uniqueComparator,
                            @NotNull Function<? super E, ? extends S> sortFunction, @NotNull Comparator<? super S> sortComparator) {
        // With unique keys set to false, getUniqueElement never warns when a key holds several
        // entities; it returns the first in the view's order.
        super(name, hashingStrategy, filter, DefaultIndexedView.order(uniqueFunction, uniqueComparator, sortFunction, sortComparator), false);
        this.keysFunction = keysFunction;
    }

    @NotNull
    @Override
    protected Collection<? extends K> keysOf(@NotNull E entity) {
        Collection<? extends K> keys = keysFunction.apply(entity);
        // The base view streams this result directly, so a null from the key function becomes no
        // keys and the entity is left unindexed instead of failing there.
        return keys == null ? Collections.emptyList() : keys;
    }
}
