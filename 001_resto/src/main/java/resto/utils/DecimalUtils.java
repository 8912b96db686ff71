package resto.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.math.Decimal;
import resto.utils.math.MathStrategy;

/**
 * BigDecimal helpers. Equality here ignores scale (compareTo), unlike {@link BigDecimal#equals}.
 */
public final class DecimalUtils {

    public static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /** Prices and other intermediate values. */
    public static final MathStrategy<BigDecimal> DEFAULT_DECIMAL_STRATEGY = new ScaleStrategy(9);
    /** Product amounts. */
    public static final MathStrategy<BigDecimal> MATH_AMOUNT_STRATEGY = new ScaleStrategy(9);
    /** Sums of money: whole cents. */
    public static final MathStrategy<BigDecimal> MATH_MONEY_STRATEGY = new ScaleStrategy(2);
    /** Amounts stored in assembly charts. */
    public static final MathStrategy<BigDecimal> MATH_ASSEMBLY_CHART_STRATEGY = new ScaleStrategy(6);

    private DecimalUtils() {
    }

    /** Equal by value whatever the scale; two nulls are equal. */
    public static boolean areEqual(@Nullable BigDecimal first, @Nullable BigDecimal second) {
        return first == null ? second == null : second != null && first.compareTo(second) == 0;
    }

    /** A hash consistent with {@link #areEqual}: 10 and 10.00 hash alike. */
    public static int hashCode(@Nullable BigDecimal value) {
        return value == null ? 0 : value.stripTrailingZeros().hashCode();
    }

    @NotNull
    public static BigDecimal guardNulls(@Nullable BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    @NotNull
    public static Decimal guardNulls(@Nullable Decimal value) {
        return value == null ? Decimal.ZERO : value;
    }

    public static boolean isZero(@NotNull BigDecimal value) {
        return value.signum() == 0;
    }

    public static boolean isNullOrZero(@Nullable BigDecimal value) {
        return value == null || value.signum() == 0;
    }

    public static boolean isNotNullAndNegative(@Nullable BigDecimal value) {
        return value != null && value.signum() < 0;
    }

    @Nullable
    public static Decimal nullSafeNegate(@Nullable Decimal value) {
        return value == null ? null : Decimal.valueOf(value.toBigDecimal().negate());
    }

    /** For messages: 18.00 gives "18%", 7.5 gives "7.5%". */
    @NotNull
    public static String formatPercent(@NotNull BigDecimal percent) {
        return percent.stripTrailingZeros().toPlainString() + "%";
    }

    /**
     * Splits total in proportion to the weights, each share rounded by the strategy. The rounding
     * remainder goes to the share of the largest weight, so the shares always add up to total
     * exactly. The weights must not sum to zero.
     */
    @NotNull
    public static BigDecimal[] distributeProportionally(@NotNull BigDecimal total, @NotNull BigDecimal[] weights,
                                                        @NotNull MathStrategy<BigDecimal> math) {
        BigDecimal weightSum = BigDecimal.ZERO;
        int largest = 0;
        for (int i = 0; i < weights.length; i++) {
            weightSum = weightSum.add(weights[i]);
            if (weights[i].abs().compareTo(weights[largest].abs()) > 0) {
                largest = i;
            }
        }
        BigDecimal[] shares = new BigDecimal[weights.length];
        BigDecimal distributed = BigDecimal.ZERO;
        for (int i = 0; i < weights.length; i++) {
            shares[i] = math.divide(total.multiply(weights[i]), weightSum);
            distributed = distributed.add(shares[i]);
        }
        if (shares.length > 0) {
            shares[largest] = shares[largest].add(total.subtract(distributed));
        }
        return shares;
    }

    /**
     * Makes the parts add up to total by spreading the difference evenly over them, in units of
     * the finest scale among the inputs; the last part takes what does not divide evenly.
     */
    @NotNull
    public static BigDecimal[] distributeUniformly(@NotNull BigDecimal[] parts, @NotNull BigDecimal total) {
        BigDecimal[] result = parts.clone();
        if (result.length == 0) {
            return result;
        }
        int scale = total.scale();
        BigDecimal difference = total;
        for (BigDecimal part : parts) {
            scale = Math.max(scale, part.scale());
            difference = difference.subtract(part);
        }
        BigDecimal step = difference.divide(BigDecimal.valueOf(parts.length), scale, RoundingMode.DOWN);
        for (int i = 0; i < result.length; i++) {
            result[i] = result[i].add(step);
        }
        BigDecimal rest = difference.subtract(step.multiply(BigDecimal.valueOf(parts.length)));
        result[result.length - 1] = result[result.length - 1].add(rest);
        return result;
    }

    /** Rounds to a fixed number of decimal places, half up; never adds trailing zeros. */
    private static final class ScaleStrategy implements MathStrategy<BigDecimal> {
        private final int scale;

        ScaleStrategy(int scale) {
            this.scale = scale;
        }

        @NotNull
        @Override
        public BigDecimal divide(@NotNull BigDecimal dividend, @NotNull BigDecimal divisor) {
            BigDecimal quotient = dividend.divide(divisor, scale, RoundingMode.HALF_UP).stripTrailingZeros();
            return quotient.scale() < 0 ? quotient.setScale(0) : quotient;
        }

        @NotNull
        @Override
        public BigDecimal multiply(@NotNull BigDecimal first, @NotNull BigDecimal second) {
            return round(first.multiply(second));
        }

        @NotNull
        @Override
        public BigDecimal round(@NotNull BigDecimal value) {
            return value.scale() > scale ? value.setScale(scale, RoundingMode.HALF_UP) : value;
        }
    }
}
