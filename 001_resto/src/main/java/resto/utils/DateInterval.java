/*
 * Keeps its bounds apart from every caller: each constructor copies the given dates through
 * DateUtils.copyDate, and each getter returns a fresh copy, so changing a passed-in or returned
 * Date never changes the interval. The Joda constructor always yields two non-null bounds.
 */
package resto.utils;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.Interval;

/**
 * A period of dates, from inclusive to exclusive; a null bound is open.
 */
public final class DateInterval {

    @Nullable
    private final Date dateFrom;
    @Nullable
    private final Date dateTo;

    public DateInterval(@Nullable Date dateFrom, @Nullable Date dateTo) {
        this.dateFrom = DateUtils.copyDate(dateFrom);
        this.dateTo = DateUtils.copyDate(dateTo);
    }

    public DateInterval(@NotNull Interval interval) {
        this(interval.getStart().toDate(), interval.getEnd().toDate());
    }

    @Nullable
    public Date getDateFrom() {
        return DateUtils.copyDate(dateFrom);
    }

    @Nullable
    public Date getDateTo() {
        return DateUtils.copyDate(dateTo);
    }

    @Override
    public String toString() {
        // An open bound prints as "null", e.g. "[<date>, null)".
        return "[" + dateFrom + ", " + dateTo + ")";
    }
}
