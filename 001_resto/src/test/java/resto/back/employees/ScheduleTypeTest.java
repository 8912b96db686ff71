/*
 * Checks that a schedule type starting at 06:00 and lasting 1200 minutes (20 hours) ends at 02:00,
 * and that its unpaid minutes may equal that length but not exceed it. A refused value leaves the
 * previous one in place.
 */
package resto.back.employees;

import org.junit.jupiter.api.Test;

import resto.db.Guid;
import resto.db.TestEntityManager;
import resto.utils.DayTime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ScheduleTypeTest {
    @Test
    void aShiftEndsOnTheNextDayAndCannotHaveMoreUnpaidMinutesThanItLasts() {
        TestEntityManager.register();
        ScheduleType night = new ScheduleType(Guid.next(), "Long", "L", new DayTime(6, 0), 1200);
        assertEquals(new DayTime(2, 0), night.getSessionEnd());
        night.setNonPaidMinutes(1200);
        assertThrows(IllegalArgumentException.class, () -> night.setNonPaidMinutes(1201));
        assertEquals(1200, night.getNonPaidMinutes());
    }
}
