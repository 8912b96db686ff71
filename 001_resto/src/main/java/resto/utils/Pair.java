package resto.utils;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An immutable pair of possibly null values, equal by both values; usable as a map key.
 */
public final class Pair<A, B> {

    @Nullable
    private final A first;
    @Nullable
    private final B second;

    public Pair(@Nullable A first, @Nullable B second) {
        this.first = first;
        this.second = second;
    }

    @NotNull
    public static <A, B> Pair<A, B> create(@Nullable A first, @Nullable B second) {
        return new Pair<>(first, second);
    }

    @Nullable
    public A getFirst() {
        return first;
    }

    @Nullable
    public B getSecond() {
        return second;
    }

    /** The first value, which the caller knows to be set; fails fast if it is not. */
    @NotNull
    public A getFirstStrict() {
        return Objects.requireNonNull(first, "first");
    }

    @NotNull
    public B getSecondStrict() {
        return Objects.requireNonNull(second, "second");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> that = (Pair<?, ?>) o;
        return Objects.equals(first, that.first) && Objects.equals(second, that.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
