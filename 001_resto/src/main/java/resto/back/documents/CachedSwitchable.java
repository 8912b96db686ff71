/*
 * Holds a value together with a flag for whether a document item applies it. The only factory
 * shown, disabled, builds a holder whose flag is false and keeps the raw value as given. Equality,
 * hashing and the text form all use both the flag and the value.
 */
package resto.back.documents;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

/**
 * A value a document item may set or leave alone: when disabled the item does not change the
 * value (the raw value is only kept).
 */
@DataClassEntityField
public final class CachedSwitchable<T> {
    private boolean enabled;
    @Nullable
    private T raw;

    @ConstructorWithoutArgs
    private CachedSwitchable() {
    }

    private CachedSwitchable(boolean enabled, @Nullable T raw) {
        this.enabled = enabled;
        this.raw = raw;
    }

    /**
     * Example: disabled(null) equals any other disabled holder of null and prints as
     * disabled:null.
     */
    public static <T> CachedSwitchable<T> disabled(@Nullable T raw) {
        return new CachedSwitchable<>(false, raw);
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Nullable
    public T getRaw() {
        return raw;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CachedSwitchable)) {
            return false;
        }
        CachedSwitchable<?> that = (CachedSwitchable<?>) o;
        // A disabled holder never equals an enabled one, even when their raw values match.
        return enabled == that.enabled && Objects.equals(raw, that.raw);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, raw);
    }

    @Override
    public String toString() {
        return (enabled ? "enabled:" : "disabled:") + raw;
    }
}
