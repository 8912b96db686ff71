package resto.back.store;

/** A part of the day with peak load, when the front works in its peak mode. */
public class TimePeakInterval {
}
