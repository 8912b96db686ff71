package resto.db.cleaning.events;

import java.time.LocalTime;

import org.jetbrains.annotations.NotNull;

/** Which old events the events cleaner removes, and when; kept in CafeSetup. */
public class CleanEventsSettings {
    /** Whether the events and the unused saved images are cleaned each day at {@link #time}. */
    private boolean enabled;

    @NotNull
    private LocalTime time = LocalTime.of(3, 0);

    /** The user action log is kept for so many days. */
    private int keepDays = 365;

    public boolean isEnabled() {
        return enabled;
    }

    @NotNull
    public LocalTime getTime() {
        return time;
    }

    public int getKeepDays() {
        return keepDays;
    }
}
