package resto.utils;

import org.jetbrains.annotations.NotNull;
import org.joda.time.LocalTime;

/**
 * A time of a working day as hours and minutes. The hours may pass 24 for times after midnight
 * that still belong to the day that began before it (a session from 6:00 lasting 20 hours ends at
 * 26:00); {@link #trimDays()} brings such a time back to the clock.
 */
public class DayTime implements Comparable<DayTime> {

    public static final DayTime ZERO = new DayTime(0, 0);

    private int hours;
    private int minutes;

    /** For the XML converter and Hibernate. */
    protected DayTime() {
    }

    public DayTime(int hours, int minutes) {
        this.hours = hours;
        this.minutes = minutes;
    }

    public int getHours() {
        return hours;
    }

    public int getMinutes() {
        return minutes;
    }

    @NotNull
    public DayTime addMinutes(int minutesToAdd) {
        int total = toMinutes() + minutesToAdd;
        return new DayTime(total / 60, total % 60);
    }

    /** The same clock time without whole days: 26:00 gives 2:00. */
    @NotNull
    public DayTime trimDays() {
        return new DayTime(hours % 24, minutes);
    }

    /** The clock time: the hours past whole days. */
    @NotNull
    public LocalTime toLocalTime() {
        return new LocalTime(hours % 24, minutes);
    }

    private int toMinutes() {
        return hours * 60 + minutes;
    }

    @Override
    public int compareTo(@NotNull DayTime other) {
        return Integer.compare(toMinutes(), other.toMinutes());
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof DayTime && toMinutes() == ((DayTime) o).toMinutes();
    }

    @Override
    public int hashCode() {
        return toMinutes();
    }

    @Override
    public String toString() {
        return String.format("%d:%02d", hours, minutes);
    }
}
