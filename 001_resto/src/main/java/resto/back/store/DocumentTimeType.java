package resto.back.store;

/** How a new document's time is chosen. */
public enum DocumentTimeType {
    /** The time of day given in the settings. */
    SPECIFIC_TIME,
    /** The time the document is created. */
    CURRENT_TIME
}
