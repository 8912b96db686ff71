package resto.utils;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Folds a group of values into one value, e.g. a sum or the group's first element.
 */
public interface Aggregator<T> {

    @Nullable
    T aggregate(@NotNull Collection<? extends T> items);
}
