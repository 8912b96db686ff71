package resto.back.documents;

/** The life cycle of a document. The names are stored, so they never change. */
public enum DocumentStatus {
    /** Saved, not posted. */
    NEW,
    /** Posted: its transactions (or price list items, ...) exist. */
    PROCESSED,
    /** Deleted by a user; kept, with nothing posted. */
    DELETED
}
