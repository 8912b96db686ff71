/*
 * Checks that an AmountMap adds amounts per key, reads a missing key as zero, sums all its items,
 * and can be copied into a new map on the same vector space.
 */
package resto.utils.collect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AmountMapTest {

    @Test
    void addsPerKeyAndReadsMissingAsZero() {
        AmountMap<String, BigDecimal> map = AmountMap.newInstance();
        map.addAll(Map.of("cash", new BigDecimal("10.50"), "card", new BigDecimal("4")));
        map.addAll(Map.of("cash", new BigDecimal("1.50")));
        // 10.50 + 1.50 keeps scale 2 and gives 12.00, which the scale-sensitive assertEquals
        // needs; the total is 12.00 + 4 = 16.00.
        assertEquals(new BigDecimal("12.00"), map.getAmount("cash"));
        assertEquals(BigDecimal.ZERO, map.getAmount("credit"));
        assertEquals(new BigDecimal("16.00"), map.sumOfItems());
        assertEquals(Set.of("cash", "card"), map.getKeys());

        // The copy shares the original's vector space and gets the amounts by adding them to an
        // empty map.
        AmountMap<String, BigDecimal> copy = AmountMap.newInstance(map.getVectorSpace());
        copy.addAll(map.getAmounts());
        assertEquals(map.getAmounts(), copy.getAmounts());
    }
}
