package resto.index;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An interval of comparable values for range searches and queries. A null bound is open; each
 * bound is inclusive or exclusive.
 */
public final class IntervalCriteria<T extends Comparable<? super T>> {

    @Nullable
    private final T from;
    private final boolean fromInclusive;
    @Nullable
    private final T to;
    private final boolean toInclusive;

    private IntervalCriteria(@Nullable T from, boolean fromInclusive, @Nullable T to, boolean toInclusive) {
        this.from = from;
        this.fromInclusive = fromInclusive;
        this.to = to;
        this.toInclusive = toInclusive;
    }

    /** [from, to) */
    @NotNull
    public static <T extends Comparable<? super T>> IntervalCriteria<T> betweenIncludingLower(@NotNull T from, @NotNull T to) {
        return new IntervalCriteria<>(from, true, to, false);
    }

    /** Everything below the value. */
    @NotNull
    public static <T extends Comparable<? super T>> IntervalCriteria<T> lessThan(@NotNull T to) {
        return new IntervalCriteria<>(null, false, to, false);
    }

    /** Everything up to and including the value. */
    @NotNull
    public static <T extends Comparable<? super T>> IntervalCriteria<T> lessOrEqualsThan(@NotNull T to) {
        return new IntervalCriteria<>(null, false, to, true);
    }

    /** True when no value can fall into the interval; a null interval restricts nothing. */
    public static <T extends Comparable<? super T>> boolean isEmpty(@Nullable IntervalCriteria<T> interval) {
        if (interval == null || interval.from == null || interval.to == null) {
            return false;
        }
        int cmp = interval.from.compareTo(interval.to);
        return cmp > 0 || cmp == 0 && !(interval.fromInclusive && interval.toInclusive);
    }

    @Nullable
    public T getFrom() {
        return from;
    }

    public boolean isFromInclusive() {
        return fromInclusive;
    }

    @Nullable
    public T getTo() {
        return to;
    }

    public boolean isToInclusive() {
        return toInclusive;
    }

    @Override
    public String toString() {
        return (fromInclusive ? "[" : "(") + from + ", " + to + (toInclusive ? "]" : ")");
    }
}
