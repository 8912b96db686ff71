package resto.back.sales;

import resto.config.Conception;
import resto.front.processing.DocumentProcessor;
import resto.front.processing.PartiallyProcessableDocument;

/** The sale of one item of an order. */
public class ItemSaleEvent {
    /**
     * The processor of sales paid by ordinary payment types: sales documents with VAT, for any
     * conception.
     */
    public static final DocumentProcessor<?, ItemSaleEvent, ?, ? extends PartiallyProcessableDocument<?, ?>>
            DEFAULT_DOCUMENT_PROCESSOR = new DocumentProcessor<Object, ItemSaleEvent, Object, PartiallyProcessableDocument<?, ?>>() {
                @Override
                public Conception getConception() {
                    return null;
                }

                @Override
                public boolean isNdsSupported() {
                    return true;
                }
            };

    protected ItemSaleEvent() {
    }
}
