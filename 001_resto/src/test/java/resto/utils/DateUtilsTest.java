/*
 * Checks DateUtils day arithmetic on local-time dates: start, end and truncation of a day, a
 * LocalDate round trip, day intervals for a business period, calendar-day differences, and
 * null-tolerant equality and max.
 */
package resto.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import resto.index.IntervalCriteria;

class DateUtilsTest {

    /**
     * A local-time Date in one fixed month. GregorianCalendar months are zero-based, so month
     * index 2 prints as 03 below.
     */
    private static Date at(int day, int hour, int minute) {
        return new GregorianCalendar(2024, 2, day, hour, minute).getTime();
    }

    @Test
    void dayBoundsAndTruncation() {
        Date noon = at(10, 12, 30);
        assertEquals(at(10, 0, 0), DateUtils.toStartOfTheDay(noon));
        assertEquals(at(10, 0, 0), DateUtils.truncateToDay(noon));
        // The end of a day is the exclusive bound: midnight of the next day.
        assertEquals(at(11, 0, 0), DateUtils.toEndOfTheDay(noon));
        // A round trip through LocalDate keeps the calendar day, and DATE_FORMAT prints it as
        // day.month.year.
        assertEquals("10.03.2024", DateUtils.DATE_FORMAT.format(DateUtils.toDate(DateUtils.toLocalDate(noon))));

        // From 15:00 on the 10th to 9:00 on the 12th, the criteria cover [the 10th 00:00, the 13th
        // 00:00), so the whole last day falls inside the exclusive end.
        IntervalCriteria<Date> days = DateUtils.getBizDaysCriteria(at(10, 15, 0), at(12, 9, 0));
        assertEquals(at(10, 0, 0), days.getFrom());
        assertEquals(at(13, 0, 0), days.getTo());
        assertTrue(days.isFromInclusive() && !days.isToInclusive());
    }

    @Test
    void daysBetweenCountsCalendarDays() {
        // Days are counted between calendar dates, not in 24-hour spans: two minutes across
        // midnight count as 1, 23 hours within one day count as 0, and a reversed order gives a
        // negative count.
        assertEquals(1, DateUtils.getDaysBetween(at(10, 23, 59), at(11, 0, 1)));
        assertEquals(0, DateUtils.getDaysBetween(at(10, 0, 0), at(10, 23, 0)));
        assertEquals(-2, DateUtils.getDaysBetween(at(12, 0, 0), at(10, 0, 0)));
    }

    @Test
    void comparisonsHandleNullsAndTimestamps() {
        Date date = at(10, 12, 0);
        // A Timestamp of the same millisecond counts as equal to the plain Date.
        assertTrue(DateUtils.areEqual(date, new Timestamp(date.getTime())));
        assertTrue(DateUtils.areEqual(null, null));
        assertFalse(DateUtils.areEqual(date, null));
        assertFalse(DateUtils.areEqual(null, date));
        assertEquals(at(11, 0, 0), DateUtils.max(date, at(11, 0, 0)));
        // max ignores a null argument on either side and returns the other one.
        assertEquals(date, DateUtils.max(null, date));
        assertEquals(date, DateUtils.max(date, null));
    }
}
