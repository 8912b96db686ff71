package resto.back.timetable;

import java.util.Arrays;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.caller.OperationInfo;
import resto.db.hibernate.ComparableProperty;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * Something in effect over a period: from {@link #getDateFrom()} (inclusive) to
 * {@link #getDateTo()} (exclusive). In a {@link TimeTable} the items of one key follow each other
 * without overlapping.
 */
public interface TimeTableItem extends Validatable {
    ComparableProperty<Date> DATE_TO = new ComparableProperty<>("dateTo");
    ComparableProperty<Date> DATE_FROM = new ComparableProperty<>("dateFrom");

    /** Where documents keep their start. */
    ComparableProperty<Date> DATE_INCOMING = new ComparableProperty<>("dateIncoming");

    /** The stored property holding the start of the items of the class: dateFrom, or a document's incoming date. */
    @NotNull
    static ComparableProperty<Date> getDateFromProperty(@NotNull Class<? extends TimeTableItem> cls) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            if (Arrays.stream(c.getDeclaredFields()).anyMatch(field -> field.getName().equals(DATE_FROM.getName()))) {
                return DATE_FROM;
            }
        }
        return DATE_INCOMING;
    }

    /** Reports an item whose end is not after its start. */
    static void validateDates(@NotNull TimeTableItem item, @NotNull ValidationInfo info) {
        if (!item.getDateTo().after(item.getDateFrom())) {
            info.error(String.format("%s ends (%s) before it starts (%s)", item,
                    DateUtils.DATETIME_FORMAT.format(item.getDateTo()), DateUtils.DATETIME_FORMAT.format(item.getDateFrom())));
        }
    }

    @NotNull
    Date getDateFrom();

    void setDateFrom(@NotNull Date dateFrom);

    /** The exclusive end; {@link DateUtils#MAX_DATE} for an item without an end. */
    @NotNull
    Date getDateTo();

    void setDateTo(@NotNull Date dateTo);

    /** The latest end the item may have: an item cut short by a later one grows back up to it when that one goes. */
    @NotNull
    Date getDateToLimit();

    /** Moves the end on to the date, but not past {@link #getDateToLimit()}. */
    void extendDateTo(@NotNull Date newDateTo);

    @NotNull
    DateInterval getDateInterval();

    @Nullable
    OperationInfo getCreatedInfo();

    @Nullable
    OperationInfo getModifiedInfo();
}
