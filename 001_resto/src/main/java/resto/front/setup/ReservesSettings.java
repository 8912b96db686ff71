package resto.front.setup;

import resto.utils.DayTime;

/** Defaults of the table reservations taken on the front. */
public class ReservesSettings {
    /** How long a reservation holds its table. */
    private int durationMinutes;
    /** How long before a reservation the front reminds of it. */
    private int reminderMinutes;
    /** The time a new reservation is proposed for. */
    private DayTime defaultTime;

    protected ReservesSettings() {
    }

    public ReservesSettings(int durationMinutes, int reminderMinutes, DayTime defaultTime) {
        this.durationMinutes = durationMinutes;
        this.reminderMinutes = reminderMinutes;
        this.defaultTime = defaultTime;
    }
}
