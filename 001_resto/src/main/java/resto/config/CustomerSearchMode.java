package resto.config;

/** Which guests the front searches. */
public enum CustomerSearchMode {
    ALL
}
