package resto.front.processing;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

import resto.back.store.WriteoffDocument;

/** A write-off of a session: one per store and expense account. */
public class WriteoffDocumentHeader extends DocumentHeader {
    public WriteoffDocumentHeader(@NotNull WriteoffDocument document) {
        super(new DateTime(document.getDateIncoming()), document.getConception(), document.getSessionId(),
                document.getStoreFrom(), document.getAccountTo());
    }
}
