/*
 * Checks DecimalUtils and Decimal: equality and hashing that ignore scale and accept nulls, null
 * guards, percent formatting, and the rounding strategies for money, amounts and assembly charts.
 * It also checks the proportional and uniform splits, whose parts must add up exactly to the
 * total.
 */
package resto.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import resto.utils.math.Decimal;

class DecimalUtilsTest {

    private static BigDecimal d(String value) {
        return new BigDecimal(value);
    }

    private static BigDecimal sum(BigDecimal[] values) {
        return Arrays.stream(values).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    @Test
    void equalityIgnoresScaleAndHandlesNulls() {
        // BigDecimal's own equals and hashCode depend on scale; these helpers treat 10 and 10.00,
        // or 0 and 0.000, as one value with one hash.
        assertTrue(DecimalUtils.areEqual(d("10"), d("10.00")));
        assertEquals(DecimalUtils.hashCode(d("10")), DecimalUtils.hashCode(d("10.00")));
        assertEquals(DecimalUtils.hashCode(d("0")), DecimalUtils.hashCode(d("0.000")));
        assertTrue(DecimalUtils.areEqual(null, null));
        assertFalse(DecimalUtils.areEqual(d("1"), null));
        assertFalse(DecimalUtils.areEqual(null, d("1")));
        assertEquals(Decimal.valueOf(d("5")), Decimal.valueOf(d("5.0")));
        assertEquals(Decimal.valueOf(d("5")).hashCode(), Decimal.valueOf(d("5.0")).hashCode());
        assertEquals(d("-3"), DecimalUtils.nullSafeNegate(Decimal.valueOf(d("3"))).toBigDecimal());
        assertEquals(Decimal.ZERO, DecimalUtils.guardNulls((Decimal) null));
        // Trailing zeros are dropped: 7.50 prints as 7.5%.
        assertEquals("7.5%", DecimalUtils.formatPercent(d("7.50")));
    }

    @Test
    void strategiesRound() {
        // 118 at 18 % VAT: 118 / 1.18 = 100, without trailing zeros.
        assertEquals(d("100"), DecimalUtils.MATH_MONEY_STRATEGY.divide(d("118"), d("1.18")));
        // The money strategy rounds to cents: 10 / 3 gives 3.33. The product 0.335 * 2 = 0.670
        // comes back as 0.67, and assertEquals here is scale-sensitive.
        assertEquals(d("3.33"), DecimalUtils.MATH_MONEY_STRATEGY.divide(d("10"), d("3")));
        assertEquals(d("0.67"), DecimalUtils.MATH_MONEY_STRATEGY.multiply(d("0.335"), d("2")));
        // The amount strategy keeps nine decimal places.
        assertEquals(d("0.333333333"), DecimalUtils.MATH_AMOUNT_STRATEGY.divide(d("1"), d("3")));
        // Rounding never adds digits.
        assertEquals(d("0.5"), DecimalUtils.MATH_ASSEMBLY_CHART_STRATEGY.round(d("0.5")));
    }

    @Test
    void distributionsAddUpToTheTotal() {
        // 10 is split in the ratio 50:30:20, giving 5, 3 and 2.
        BigDecimal[] shares = DecimalUtils.distributeProportionally(d("10"), new BigDecimal[]{d("50"), d("30"), d("20")},
                DecimalUtils.MATH_AMOUNT_STRATEGY);
        assertTrue(DecimalUtils.areEqual(d("5"), shares[0]) && DecimalUtils.areEqual(d("2"), shares[2]));

        // Three equal cent shares of 1.00 are 0.33 each with one cent left over, which goes to one
        // of the outer shares so that the sum stays exactly 1; the middle share stays 0.33.
        shares = DecimalUtils.distributeProportionally(d("1.00"), new BigDecimal[]{d("1"), d("1"), d("1")},
                DecimalUtils.MATH_MONEY_STRATEGY);
        assertEquals(0, d("1").compareTo(sum(shares)));
        assertEquals(0, d("0.33").compareTo(shares[1]));

        // The parts add up to 100.03 against a total of 100.00; the 0.03 excess is taken back so
        // that the parts sum to 100, and the middle 30.00 becomes 29.99.
        BigDecimal[] parts = DecimalUtils.distributeUniformly(new BigDecimal[]{d("60.01"), d("30.00"), d("10.02")}, d("100.00"));
        assertEquals(0, d("100").compareTo(sum(parts)));
        assertEquals(d("29.99"), parts[1]);
    }
}
