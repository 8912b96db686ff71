package resto.db.cleaning.events;

/** Which old events the events cleaner removes; kept in CafeSetup. */
public class CleanEventsSettings {
    /** The user action log is kept for so many days. */
    private int keepDays = 365;

    public int getKeepDays() {
        return keepDays;
    }
}
