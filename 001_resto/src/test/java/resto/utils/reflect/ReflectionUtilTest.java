/*
 * Checks ReflectionUtil.byValueFullDiff on selected fields. By value, it compares BigDecimals
 * regardless of scale and descends into nested maps and objects; by equals, nested objects without
 * their own equals differ. The diff maps each differing field, and objects of different classes
 * give null.
 */
package resto.utils.reflect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ReflectionUtilTest {
    /**
     * Its only equals is Object's identity, and its map values are the same class, so a diff must
     * recurse to compare them.
     */
    static class XtRate {
        BigDecimal percent;
        Map<String, XtRate> nested;

        XtRate(String percent, Map<String, XtRate> nested) {
            this.percent = new BigDecimal(percent);
            this.nested = nested;
        }
    }

    @Test
    void byValueDiffComparesContentNotScaleOrIdentity() {
        List<Field> fields = List.of(ReflectionUtil.getDeclaredField(XtRate.class, "percent"),
                ReflectionUtil.getDeclaredField(XtRate.class, "nested"));
        XtRate a = new XtRate("1.0", Map.of("x", new XtRate("2", Map.of())));
        XtRate b = new XtRate("1.00", Map.of("x", new XtRate("2.0", Map.of())));
        // 1.0 against 1.00, and nested 2 against 2.0, give no differences when compared by value.
        assertEquals(Map.of(), ReflectionUtil.byValueFullDiff(a, b, fields, true));
        // By equals the nested rates (no equals of their own) differ.
        assertTrue(ReflectionUtil.byValueFullDiff(a, b, fields, false).containsKey(fields.get(1)));
        // After percent changes, only that field is reported, and the nested map still matches.
        b.percent = BigDecimal.TEN;
        assertEquals(List.of(fields.get(0)), List.copyOf(ReflectionUtil.byValueFullDiff(a, b, fields, true).keySet()));
        assertNull(ReflectionUtil.byValueFullDiff(a, "other", fields, true));
    }
}
