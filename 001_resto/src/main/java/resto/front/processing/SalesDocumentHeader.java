package resto.front.processing;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

import resto.back.store.SalesDocument;

/** A sales document of a session: one per store and accounts. */
public class SalesDocumentHeader extends DocumentHeader {
    public SalesDocumentHeader(@NotNull SalesDocument document) {
        super(new DateTime(document.getDateIncoming()), document.getConception(), document.getSessionId(),
                document.getDefaultStore(), document.getRevenueAccount(), document.getAccountTo());
    }
}
