package resto.back.store;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentStatus;
import resto.back.documents.ProcessableDocument;

/** Keeps the documents that go with an automatic transfer document in its status. */
@SuppressWarnings("rawtypes")
public class AutomaticTransferDocumentProcessing<T extends ProcessableDocument & AutomaticTransferDocument> {

    /** Saves the external outgoing invoice and production document of the document with the status. */
    public void saveWithStatus(@NotNull T document, @NotNull DocumentStatus status) {
        saveExternal(document.getExternalOutgoingInvoice(), status);
        saveExternal(document.getExternalProductionDocument(), status);
    }

    private static void saveExternal(@Nullable ProcessableDocument<?> external, @NotNull DocumentStatus status) {
        if (external != null && external.getStatus() != status) {
            external.saveWithStatus(status);
        }
    }
}
