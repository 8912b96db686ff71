package resto.utils.math;

import org.jetbrains.annotations.NotNull;

/**
 * Arithmetic with a fixed rounding policy, so that values of one kind (amounts, money, chart
 * amounts) are always rounded alike.
 */
public interface MathStrategy<T extends Number> {

    @NotNull
    T divide(@NotNull T dividend, @NotNull T divisor);

    @NotNull
    T multiply(@NotNull T first, @NotNull T second);

    @NotNull
    T round(@NotNull T value);
}
