package resto.config.scheduler;

/** How often a scheduled task comes again after it has run. */
public enum ClosePeriodSchedulerPeriods {
    /** A one-off task: it does not come again. */
    NONE
}
