package resto.front.processing;

import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentType;
import resto.db.Guid;

/**
 * A document made from the sales of a cash session that can be processed a part at a time.
 *
 * @param <I> the document's item type
 * @param <H> the header type that identifies the document among those of a session
 */
public interface PartiallyProcessableDocument<I, H> {
    DocumentType getType();

    /** What sets the document apart from the others of its session. */
    H getHeader();

    /** The cash session it was made from; null for documents made by users. */
    @Nullable
    Guid getSessionId();

    void setSessionId(@Nullable Guid sessionId);

    /** Whether it was made at a session's close rather than by a user. */
    boolean isAutomatic();

    void setAutomatic(boolean automatic);

    /** Whether users may change it. */
    boolean isEditable();

    void setEditable(boolean editable);

    /** Whether it is dated by the operational day of its session. */
    boolean isBoundToOperationalDay();
}
