package resto.utils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.lang3.time.FastDateFormat;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.index.IntervalCriteria;

/**
 * Date helpers in the server's default time zone. The formats are thread-safe
 * {@link FastDateFormat}s, so they can be shared as constants.
 */
public final class DateUtils {

    public static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("dd.MM.yyyy");
    public static final FastDateFormat DATETIME_FORMAT = FastDateFormat.getInstance("dd.MM.yyyy HH:mm");
    public static final FastDateFormat DATETIME_FORMAT_WITH_SECONDS = FastDateFormat.getInstance("dd.MM.yyyy HH:mm:ss");
    public static final FastDateFormat DATETIME_ISO_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss");
    public static final FastDateFormat TIMESTAMP_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");

    /** Stands for "no lower bound" in date fields that may not be null. */
    public static final Date MIN_DATE = new GregorianCalendar(1900, 0, 1).getTime();
    /** Stands for "no upper bound" (an open-ended period) in date fields that may not be null. */
    public static final Date MAX_DATE = new GregorianCalendar(3000, 0, 1).getTime();

    private DateUtils() {
    }

    /**
     * A defensive copy, so an entity never shares a mutable Date with its caller. A SQL timestamp
     * comes back as a plain Date.
     */
    @Nullable
    public static Date copyDate(@Nullable Date date) {
        return date == null ? null : new Date(date.getTime());
    }

    @NotNull
    public static Date copyDateNotNull(@NotNull Date date) {
        return new Date(date.getTime());
    }

    /** Compares instants, so a Date and an equal SQL timestamp match. Two nulls are equal. */
    public static boolean areEqual(@Nullable Date first, @Nullable Date second) {
        return first == null ? second == null : second != null && first.getTime() == second.getTime();
    }

    /** The later date; a null date is no bound and yields the other one. */
    @Nullable
    public static Date max(@Nullable Date first, @Nullable Date second) {
        if (first == null || second == null) {
            return first == null ? second : first;
        }
        return first.getTime() >= second.getTime() ? first : second;
    }

    /** Midnight at the start of the date's day. */
    @NotNull
    public static Date toStartOfTheDay(@NotNull Date date) {
        return toDate(toLocalDate(date));
    }

    /**
     * The end of the date's day as an exclusive bound, i.e. midnight at the start of the next day.
     */
    @NotNull
    public static Date toEndOfTheDay(@NotNull Date date) {
        return toDate(toLocalDate(date).plusDays(1));
    }

    @NotNull
    public static Date truncateToDay(@NotNull Date date) {
        return toStartOfTheDay(date);
    }

    /** Midnight at the start of the local date. */
    @NotNull
    public static Date toDate(@NotNull LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @NotNull
    public static LocalDate toLocalDate(@NotNull Date date) {
        // Through the epoch millis: java.sql.Date does not support toInstant.
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static int currentYear() {
        return LocalDate.now().getYear();
    }

    /** Calendar days from the first date's day to the second's; negative if the second is earlier. */
    public static int getDaysBetween(@NotNull Date from, @NotNull Date to) {
        return (int) ChronoUnit.DAYS.between(toLocalDate(from), toLocalDate(to));
    }

    public static double convertNanosToMillis(long nanos) {
        return nanos / 1_000_000.0;
    }

    /**
     * Whole business days from the start of dateFrom's day up to, but not including, the day after
     * dateTo.
     */
    @NotNull
    public static IntervalCriteria<Date> getBizDaysCriteria(@NotNull Date dateFrom, @NotNull Date dateTo) {
        return IntervalCriteria.betweenIncludingLower(toStartOfTheDay(dateFrom), toEndOfTheDay(dateTo));
    }
}
