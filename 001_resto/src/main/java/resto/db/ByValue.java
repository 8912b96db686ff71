package resto.db;

import org.jetbrains.annotations.NotNull;

/**
 * An object passed by value: a remote call or the XML writes the whole wrapped object, an entity
 * included, where an entity alone would be passed as a reference to the cached one. On the server
 * the value is a detached copy; {@link resto.core.EntityUtil} merges it into the cached entity.
 */
public final class ByValue<T> {
    private final T value;

    public ByValue(T value) {
        this.value = value;
    }

    @NotNull
    public static <T> ByValue<T> wrap(T value) {
        return new ByValue<>(value);
    }

    /** Wraps a deep copy, so the original stays as it is whatever happens to the copy. */
    @NotNull
    public static <T> ByValue<T> deepCloneAndWrap(T value) {
        return new ByValue<>(XMLConverter.INSTANCE.deepClone(value));
    }

    public T value() {
        return value;
    }

    @Override
    public String toString() {
        return "ByValue(" + value + ")";
    }
}
