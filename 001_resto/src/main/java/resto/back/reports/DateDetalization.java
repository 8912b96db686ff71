package resto.back.reports;

/** The step reports group dates by. */
public enum DateDetalization {
    DAY,
    WEEK,
    MONTH,
    YEAR
}
