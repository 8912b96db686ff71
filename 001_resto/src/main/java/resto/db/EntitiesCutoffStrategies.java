package resto.db;

import org.jetbrains.annotations.NotNull;

/**
 * The ways of cutting an object graph into XML (see {@link EntitiesCutoffStrategy}).
 */
public final class EntitiesCutoffStrategies {
    private static final EntitiesCutoffStrategy BY_VALUE_CACHED_ENTITY = depth -> depth == 0;

    private EntitiesCutoffStrategies() {
    }

    /** The value itself whole, every root cached entity inside it as a reference: a stored entity. */
    @NotNull
    public static EntitiesCutoffStrategy getByValueCachedEntityStrategy() {
        return BY_VALUE_CACHED_ENTITY;
    }
}
