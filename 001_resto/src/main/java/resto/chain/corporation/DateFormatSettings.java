package resto.chain.corporation;

import resto.utils.time.WeekDays;

/** How the chain's applications show dates. */
public class DateFormatSettings {
    private WeekDays firstDayOfWeek;
    /** The minimal number of days of the first week of a year (as in ISO 8601, where it is 4). */
    private int minimalDaysInFirstWeek;

    protected DateFormatSettings() {
    }

    public DateFormatSettings(WeekDays firstDayOfWeek, int minimalDaysInFirstWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
        this.minimalDaysInFirstWeek = minimalDaysInFirstWeek;
    }
}
