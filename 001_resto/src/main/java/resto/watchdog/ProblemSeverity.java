package resto.watchdog;

/** How bad a problem found by the watchdog is, mildest first. */
public enum ProblemSeverity {
    WARNING,
    /** The server cannot serve calls until the problem is solved. */
    FATAL
}
