package resto.index;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** How an indexed view matches keys. */
public enum IndexHashingStrategy {
    /** The same key instance (keys are cached entities). */
    IDENTITY,
    /** Equal keys; null is a key too. */
    EQUALITY,
    /** Equal keys; elements whose key is null are not indexed. */
    EQUALITY_NOTNULL;

    @NotNull
    <K, V> Map<K, V> newMap() {
        return this == IDENTITY ? new IdentityHashMap<>() : new HashMap<>();
    }

    boolean accepts(@Nullable Object key) {
        return key != null || this != EQUALITY_NOTNULL;
    }
}
