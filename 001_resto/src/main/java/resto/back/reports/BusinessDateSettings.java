package resto.back.reports;

import resto.utils.DayTime;

/** When the business day (the date reports and documents are dated by) begins. */
public class BusinessDateSettings {
    private DayTime dayStartTime;

    protected BusinessDateSettings() {
    }

    public BusinessDateSettings(DayTime dayStartTime) {
        this.dayStartTime = dayStartTime;
    }

    public DayTime getDayStartTime() {
        return dayStartTime;
    }
}
