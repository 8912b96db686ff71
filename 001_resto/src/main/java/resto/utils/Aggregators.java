package resto.utils;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * Common aggregators.
 */
public final class Aggregators {

    /** The sum of the non-null values; null when there are none. */
    public static final Aggregator<BigDecimal> SUM_BIG_DECIMAL_NULLABLE =
            items -> items.stream().filter(Objects::nonNull).map(BigDecimal.class::cast).reduce(BigDecimal::add).orElse(null);

    private Aggregators() {
    }
}
