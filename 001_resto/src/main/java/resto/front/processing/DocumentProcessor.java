package resto.front.processing;

import org.jetbrains.annotations.Nullable;

import resto.config.Conception;

/**
 * Turns the sale records of a cash session into store documents of one kind (see
 * {@code PaymentType#getDocumentProcessor}).
 *
 * @param <H> the header that groups sale records into one document
 * @param <E> the sale record
 * @param <I> the document's item
 * @param <D> the document
 */
public interface DocumentProcessor<H, E, I, D extends PartiallyProcessableDocument<?, ?>> {
    /** The conception the documents are made for; null for any. */
    @Nullable
    Conception getConception();

    /** Whether the documents carry VAT. */
    boolean isNdsSupported();
}
