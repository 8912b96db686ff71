package resto.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.log4j.RestoLogger;

/**
 * A lookup of the entities the entity manager holds by a key (one or several per entity), each
 * key's entities kept in the view's order. The entity manager indexes an entity when it is
 * loaded, saved or updated and unindexes it when it leaves the cache.
 *
 * @param <E> the entities
 * @param <K> the key
 * @param <S> the value the entities of a key are sorted by
 */
public abstract class IndexedView<E, K, S> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final String name;
    @NotNull
    private final IndexHashingStrategy hashingStrategy;
    @NotNull
    private final Predicate<? super E> filter;
    @NotNull
    protected final Comparator<E> order;
    /** Whether a key is expected to have one entity at most. */
    private final boolean uniqueKeys;
    /** The keys each entity is indexed under, as they were when it was indexed. */
    private final Map<E, List<K>> keysByEntity = new IdentityHashMap<>();
    @NotNull
    private final Map<K, NavigableSet<E>> entitiesByKey;

    protected IndexedView(@NotNull String name, @NotNull IndexHashingStrategy hashingStrategy, @NotNull Predicate<? super E> filter,
                          @NotNull Comparator<E> order, boolean uniqueKeys) {
        this.name = name;
        this.hashingStrategy = hashingStrategy;
        this.filter = filter;
        this.order = order;
        this.uniqueKeys = uniqueKeys;
        this.entitiesByKey = hashingStrategy.newMap();
    }

    @NotNull
    protected abstract Collection<? extends K> keysOf(@NotNull E entity);

    /** (Re)indexes the entity under its current keys. */
    public synchronized void index(@NotNull E entity) {
        unindex(entity);
        if (!filter.test(entity)) {
            return;
        }
        List<K> keys = keysOf(entity).stream().filter(hashingStrategy::accepts).collect(Collectors.toList());
        for (K key : keys) {
            entitiesByKey.computeIfAbsent(key, k -> new TreeSet<>(order)).add(entity);
        }
        keysByEntity.put(entity, keys);
    }

    public synchronized void unindex(@NotNull E entity) {
        List<K> keys = keysByEntity.remove(entity);
        if (keys == null) {
            return;
        }
        for (K key : keys) {
            NavigableSet<E> entities = entitiesByKey.get(key);
            // By identity: the entity may have changed since it was indexed, so the order cannot find it.
            if (entities != null && entities.removeIf(e -> e == entity) && entities.isEmpty()) {
                entitiesByKey.remove(key);
            }
        }
    }

    /** The entities of the key, in the view's order. */
    @NotNull
    public synchronized List<E> getAll(@Nullable K key) {
        NavigableSet<E> entities = entitiesByKey.get(key);
        return entities == null ? Collections.emptyList() : new ArrayList<>(entities);
    }

    /** The entities of each key in turn; an entity of several keys comes several times. */
    @NotNull
    public synchronized List<E> getAll(@NotNull Collection<? extends K> keys) {
        List<E> result = new ArrayList<>();
        for (K key : keys) {
            result.addAll(getAll(key));
        }
        return result;
    }

    /** The first entity of the key, or null. */
    @Nullable
    public synchronized E getUniqueElement(@Nullable K key) {
        NavigableSet<E> entities = entitiesByKey.get(key);
        if (entities == null) {
            return null;
        }
        if (uniqueKeys && entities.size() > 1) {
            LOG.warn.format("Index %s has %d entities for key %s: %s", name, entities.size(), key, entities);
        }
        return entities.first();
    }

    /** Every indexed entity, each key's entities in the view's order. */
    @NotNull
    protected synchronized List<E> getAllIndexed() {
        List<E> result = new ArrayList<>();
        entitiesByKey.values().forEach(result::addAll);
        return result;
    }

    @Override
    public String toString() {
        return name;
    }
}
