package resto.back.notices;

/** Where a {@link Notice} comes from. Stored by name (see {@link NoticeTypeMapping}), so names never change. */
public enum NoticeType {
    /** Raised by the server itself. */
    SYSTEM
}
