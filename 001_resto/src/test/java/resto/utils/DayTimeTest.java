/*
 * Checks DayTime, a time of the working day whose hours may run past 24. Adding minutes carries
 * into hours and past midnight, trimDays folds the result back into one day, and ordering and
 * hashing go by the total time, so an unnormalized 1:60 equals 2:00.
 */
package resto.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joda.time.LocalTime;
import org.junit.jupiter.api.Test;

class DayTimeTest {

    @Test
    void passesMidnightAndTrimsBack() {
        // A 20-hour session from 6:00 ends at 26:00, i.e. 2:00 on the clock.
        DayTime end = new DayTime(6, 0).addMinutes(1200);
        // 6:00 plus 1200 minutes is 6 + 20 = 26 hours, which trimDays and toLocalTime both bring
        // back to 2:00.
        assertEquals(new DayTime(26, 0), end);
        assertEquals(new DayTime(2, 0), end.trimDays());
        assertEquals(new LocalTime(2, 0), end.toLocalTime());
        // 50 + 25 = 75 minutes carries into the next hour, giving 10:15.
        assertEquals(new DayTime(10, 15), new DayTime(9, 50).addMinutes(25));
    }

    @Test
    void ordersByTimeOfTheWorkingDay() {
        // 24:00 sorts after 23:59, so the end of the working day comes after its last minute.
        assertTrue(new DayTime(23, 59).compareTo(new DayTime(24, 0)) < 0);
        assertTrue(new DayTime(9, 0).compareTo(DayTime.ZERO) > 0);
        assertEquals(0, new DayTime(1, 60).compareTo(new DayTime(2, 0)));
        assertEquals(new DayTime(1, 60).hashCode(), new DayTime(2, 0).hashCode());
    }
}
