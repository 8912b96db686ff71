package resto.back.store.producer;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentItem;
import resto.db.Guid;

/**
 * A document whose lines record producers. A client that does not know producers sends the lines
 * without them; the document then takes them back from its stored state.
 */
public interface ProducerDocument<D extends ProducerDocument<D, I>, I extends DocumentItem & WithProducer> {
    /** Puts back the producers the lines lack from the same lines of the stored document. */
    void restoreProducers(@Nullable D oldDocument);

    /** The lines with a producer, by line id. */
    @NotNull
    Map<Guid, WithProducer> getItemsWithProducer();
}
