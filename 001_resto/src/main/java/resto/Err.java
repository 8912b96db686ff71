package resto;

/** Error codes of failures that are not database errors. */
public enum Err implements ErrorCode {
    /** The server ran out of memory while serving a call. */
    FATAL_MEMORY
}
