/*
 * Represents a filter over values as a finite set plus an inverse flag, so both "only these" and
 * "all but these" stay finite. The factories build instances by copying the given items into an
 * immutable set, and the two shared constants serve as any and none for every element type.
 * isSatisfiedBy tests membership against the flag, and and() combines two predicates by set
 * algebra, giving a result in the same set-and-flag form.
 */
package resto.back.store;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A predicate given by a set: either "any of the set" or, inverse, "any except the set". Immutable;
 * "any" is the inverse of the empty set, "none" the empty set.
 */
public final class SetPredicate<T> {
    /**
     * Shared by every element type through the unchecked casts in getAny and getNone, which is
     * sound because its empty set holds no element of any type.
     */
    private static final SetPredicate<?> ANY = new SetPredicate<>(ImmutableSet.of(), true);
    private static final SetPredicate<?> NONE = new SetPredicate<>(ImmutableSet.of(), false);

    @NotNull
    private final Set<T> set;
    private final boolean inverse;

    private SetPredicate(@NotNull Set<T> set, boolean inverse) {
        // Copying matters for and(), whose Guava intersection, difference and union are live views
        // of the two source sets; the copy fixes their contents.
        this.set = ImmutableSet.copyOf(set);
        this.inverse = inverse;
    }

    @NotNull
    public static <T> SetPredicate<T> newInstance(@NotNull Set<T> set, boolean inverse) {
        return new SetPredicate<>(set, inverse);
    }

    @SuppressWarnings("unchecked")
    @NotNull
    public static <T> SetPredicate<T> getAny() {
        return (SetPredicate<T>) ANY;
    }

    @SuppressWarnings("unchecked")
    @NotNull
    public static <T> SetPredicate<T> getNone() {
        return (SetPredicate<T>) NONE;
    }

    @SafeVarargs
    @NotNull
    public static <T> SetPredicate<T> anyOf(T... items) {
        return new SetPredicate<>(ImmutableSet.copyOf(Arrays.asList(items)), false);
    }

    @SafeVarargs
    @NotNull
    public static <T> SetPredicate<T> anyExcept(T... items) {
        return new SetPredicate<>(ImmutableSet.copyOf(Arrays.asList(items)), true);
    }

    @NotNull
    public static <T> SetPredicate<T> singleton(@NotNull T item) {
        return new SetPredicate<>(ImmutableSet.of(item), false);
    }

    /** The listed items: the accepted ones, or the refused ones when inverse. */
    @NotNull
    public Set<T> getSet() {
        return set;
    }

    public boolean isInverse() {
        return inverse;
    }

    public boolean isSatisfiedBy(@Nullable T item) {
        // Membership XOR inverse: for anyExcept(a), item a gives true != true, so false, and item
        // b gives false != true, so true.
        return set.contains(item) != inverse;
    }

    /** The predicate satisfied by what both satisfy. */
    @NotNull
    public SetPredicate<T> and(@NotNull SetPredicate<T> other) {
        // Four cases by the flags: both plain give A∩B; plain A with inverse B gives A minus B;
        // inverse A with plain B gives B minus A; both inverse give the union, inverted. For
        // example, anyOf(1,2) and anyExcept(2) gives anyOf(1).
        if (!inverse && !other.inverse) {
            return new SetPredicate<>(Sets.intersection(set, other.set), false);
        }
        if (!inverse) {
            return new SetPredicate<>(Sets.difference(set, other.set), false);
        }
        if (!other.inverse) {
            return new SetPredicate<>(Sets.difference(other.set, set), false);
        }
        return new SetPredicate<>(Sets.union(set, other.set), true);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SetPredicate)) {
            return false;
        }
        SetPredicate<?> that = (SetPredicate<?>) o;
        // getAny() equals anyExcept() called with no items, since both hold an empty set with
        // inverse true.
        return inverse == that.inverse && set.equals(that.set);
    }

    @Override
    public int hashCode() {
        return Objects.hash(set, inverse);
    }

    @Override
    public String toString() {
        return (inverse ? "anyExcept" : "anyOf") + set;
    }
}
