/*
 * Holds the period and audit stamps of a keyed time table item. The start is set at creation; the
 * end begins at MAX_DATE and is moved by the time table as neighbouring items of the key come and
 * go. Dates passed in are copied before they are stored. The creation stamp is taken from the
 * current terminal session when the item is built, and the modification stamp is refreshed on each
 * update.
 */
package resto.back.timetable;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embedded;
import javax.persistence.MappedSuperclass;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.db.CachedEntity;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.validate.ValidationInfo;

/**
 * A cached entity that is an item of a {@link TimeTable}: it applies from its date until the next
 * item of its key, with no end of its own.
 */
@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractKeyedTimeTableItem<K> extends CachedEntity implements KeyedTimeTableItem<K> {
    private Date dateFrom;
    /**
     * Open-ended until a later item of the key exists; the time table then sets it to that item's
     * start.
     */
    private Date dateTo = DateUtils.MAX_DATE;

    @Embedded
    @DefaultNull
    private OperationInfo createdInfo;

    @Embedded
    @DefaultNull
    private OperationInfo modifiedInfo;

    protected AbstractKeyedTimeTableItem() {
    }

    protected AbstractKeyedTimeTableItem(@NotNull Date applyingDate) {
        this(Guid.next(), applyingDate);
    }

    protected AbstractKeyedTimeTableItem(@NotNull Guid id, @NotNull Date applyingDate) {
        super(id);
        // Copied so that a caller who later changes its own Date object does not move the item's
        // start.
        this.dateFrom = DateUtils.copyDateNotNull(applyingDate);
        // Uses the operation date of the current call, or now outside a call; the user is null
        // when no one is logged in on this thread.
        this.createdInfo = new OperationInfo(TerminalSessionImpl.getOpDate(), TerminalSessionImpl.getUserSafe());
    }

    @NotNull
    @Override
    public Date getDateFrom() {
        return dateFrom;
    }

    @Override
    public void setDateFrom(@NotNull Date dateFrom) {
        this.dateFrom = DateUtils.copyDateNotNull(dateFrom);
    }

    @NotNull
    @Override
    public Date getDateTo() {
        return dateTo;
    }

    @Override
    public void setDateTo(@NotNull Date dateTo) {
        this.dateTo = DateUtils.copyDateNotNull(dateTo);
    }

    /** No end of its own: only the next item of the key ends it. */
    @NotNull
    @Override
    public Date getDateToLimit() {
        return DateUtils.MAX_DATE;
    }

    @Override
    public void extendDateTo(@NotNull Date newDateTo) {
        // The limit here is MAX_DATE, so any earlier date is taken as given, and MAX_DATE itself
        // stays MAX_DATE.
        setDateTo(newDateTo.before(getDateToLimit()) ? newDateTo : getDateToLimit());
    }

    @NotNull
    @Override
    public DateInterval getDateInterval() {
        return new DateInterval(dateFrom, dateTo);
    }

    @Nullable
    @Override
    public OperationInfo getCreatedInfo() {
        return createdInfo;
    }

    @Nullable
    @Override
    public OperationInfo getModifiedInfo() {
        return modifiedInfo;
    }

    @Override
    public void update() {
        // Stamped before the base update runs, with the same operation date and user rules as the
        // creation stamp.
        modifiedInfo = new OperationInfo(TerminalSessionImpl.getOpDate(), TerminalSessionImpl.getUserSafe());
        super.update();
    }

    @Override
    public void validate(@NotNull ValidationInfo info) {
        // For example, an item cut short to end exactly at its own start fails here.
        TimeTableItem.validateDates(this, info);
    }
}
