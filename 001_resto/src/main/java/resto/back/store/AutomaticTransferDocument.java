package resto.back.store;

import org.jetbrains.annotations.Nullable;

/**
 * A document whose goods another department supplies: an outgoing invoice of that department and
 * the production of what it made go with it (see {@link AutomaticTransferDocumentProcessing}).
 */
public interface AutomaticTransferDocument {
    @Nullable
    OutgoingInvoice getExternalOutgoingInvoice();

    void setExternalOutgoingInvoice(@Nullable OutgoingInvoice invoice);

    @Nullable
    ProductionDocument getExternalProductionDocument();

    void setExternalProductionDocument(@Nullable ProductionDocument document);
}
