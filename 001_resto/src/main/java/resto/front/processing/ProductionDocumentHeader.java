package resto.front.processing;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

import resto.back.store.ProductionDocument;

/** A production document of a session: one per pair of stores and account. */
public class ProductionDocumentHeader extends DocumentHeader {
    public ProductionDocumentHeader(@NotNull ProductionDocument document) {
        super(new DateTime(document.getDateIncoming()), document.getConception(), document.getSessionId(),
                document.getStoreFrom(), document.getStoreTo(), document.getAccountTo());
    }
}
