package resto.back.reports;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalTime;

import resto.utils.DayTime;

/** When the operational day closes. */
public class OperationalDaySettings {
    /** Null when not set; validation of CafeSetup refuses that. */
    private DayTime dayCloseTime;
    /** Whether the day is closed by itself at that time. */
    private boolean closeAutomatically;

    protected OperationalDaySettings() {
    }

    public OperationalDaySettings(DayTime dayCloseTime, boolean closeAutomatically) {
        this.dayCloseTime = dayCloseTime;
        this.closeAutomatically = closeAutomatically;
    }

    /** The clock time of the close, or null when not set. */
    @Nullable
    public LocalTime getDayCloseTime() {
        return dayCloseTime == null ? null : dayCloseTime.toLocalTime();
    }
}
