package resto.utils.math;

import java.io.Serializable;
import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An immutable decimal whose equality ignores scale: 5, 5.0 and 5.00 are equal and hash alike.
 * Keeps the value as given, so {@link #toBigDecimal()} returns the original scale.
 */
public final class Decimal implements Comparable<Decimal>, Serializable {

    private static final long serialVersionUID = 1L;

    public static final Decimal ZERO = new Decimal(BigDecimal.ZERO);

    @NotNull
    private final BigDecimal value;

    private Decimal(@NotNull BigDecimal value) {
        this.value = value;
    }

    /** Null stays null, so nullable columns map straight through. */
    @Nullable
    public static Decimal valueOf(@Nullable BigDecimal value) {
        return value == null ? null : new Decimal(value);
    }

    @NotNull
    public BigDecimal toBigDecimal() {
        return value;
    }

    @Override
    public int compareTo(@NotNull Decimal other) {
        return value.compareTo(other.value);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Decimal && value.compareTo(((Decimal) o).value) == 0;
    }

    @Override
    public int hashCode() {
        return value.stripTrailingZeros().hashCode();
    }

    @Override
    public String toString() {
        return value.toPlainString();
    }
}
