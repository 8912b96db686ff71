package resto.back.timetable;

/**
 * A {@link TimeTableItem} of a series: the items with equal keys (the prices of one product in one
 * department, the rates of one currency, ...) replace each other in time.
 */
public interface KeyedTimeTableItem<K> extends TimeTableItem {
    K getKey();
}
