package resto.rpc;

/** How a call ended, as the client reads it from {@code <status>}. */
public enum ServiceResultStatus {
    SUCCESS,
    /** An unexpected failure; the client shows it as an internal error. */
    SYSTEM_ERROR,
    /** A failure meant for the user: the error text is shown as it is. */
    DISPLAYABLE_ERROR,
    /** A warning the user may accept and call again with the warning suppressed. */
    RECOVERABLE_WARNING
}
