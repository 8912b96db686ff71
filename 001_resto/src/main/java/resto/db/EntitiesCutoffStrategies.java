package resto.db;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The ways of cutting an object graph into XML (see {@link EntitiesCutoffStrategy}).
 */
public final class EntitiesCutoffStrategies {
    private static final EntitiesCutoffStrategy BY_VALUE_CACHED_ENTITY = (cls, depth) -> depth == 0;

    private EntitiesCutoffStrategies() {
    }

    /** The value itself whole, every root cached entity inside it as a reference: a stored entity. */
    @NotNull
    public static EntitiesCutoffStrategy getByValueCachedEntityStrategy() {
        return BY_VALUE_CACHED_ENTITY;
    }

    /**
     * An answer to a remote call: the entities of the classes the caller holds (those it takes in
     * its entity updates) as references, any other whole.
     */
    @NotNull
    public static EntitiesCutoffStrategy getHeldByReferenceStrategy(@NotNull Set<? extends Class<?>> held) {
        return (cls, depth) -> !held.contains(cls);
    }
}
