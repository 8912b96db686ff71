/*
 * Supplies the shared logic behind ProducerDocument: one method indexes a document's lines that
 * carry a producer by line id, and the other copies producers from a stored document back into
 * lines that arrived without one. restoreProducers reads the stored document through its
 * getItemsWithProducer, so lines are matched by id.
 */
package resto.back.store.producer;

import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentItem;
import resto.db.Guid;

/** The producer logic of {@link ProducerDocument}s. */
public final class DocumentProducerHelper {
    private DocumentProducerHelper() {
    }

    @NotNull
    public static Map<Guid, WithProducer> getItemsWithProducer(@NotNull AbstractDocument<?> document) {
        // Lines that are not WithProducer or have a null producer are left out; two lines with the
        // same id would make toMap throw IllegalStateException.
        return document.getItems().stream()
                .filter(item -> item instanceof WithProducer && ((WithProducer) item).getProducer() != null)
                .collect(Collectors.toMap(DocumentItem::getId, item -> (WithProducer) item));
    }

    public static <D extends AbstractDocument<?> & ProducerDocument<D, ?>> void restoreProducers(@NotNull D document, @Nullable D oldDocument) {
        // A document with no stored state has nothing to restore.
        if (oldDocument == null) {
            return;
        }
        Map<Guid, WithProducer> oldItems = oldDocument.getItemsWithProducer();
        for (DocumentItem item : document.getItems()) {
            WithProducer oldItem = oldItems.get(item.getId());
            // Only a null producer is filled in, so a producer the client did send wins over the
            // stored one, and a line absent from the old document keeps its null.
            if (item instanceof WithProducer && ((WithProducer) item).getProducer() == null && oldItem != null) {
                ((WithProducer) item).setProducer(oldItem.getProducer());
            }
        }
    }
}
