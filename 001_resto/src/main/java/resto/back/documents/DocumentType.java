package resto.back.documents;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.metadata.ClassResolver;

/** The kinds of documents. The names are stored (see {@link DocumentTypeMapping}), so they never change. */
public enum DocumentType {
    INCOMING_INVOICE("IncomingInvoice"),
    INCOMING_RETURNED_INVOICE("IncomingReturnedInvoice"),
    OUTGOING_INVOICE("OutgoingInvoice"),
    RETURNED_INVOICE("ReturnedInvoice"),
    INTERNAL_TRANSFER("InternalTransfer"),
    PRODUCTION_DOCUMENT("ProductionDocument"),
    TRANSFORMATION_DOCUMENT(null),
    DISASSEMBLE_DOCUMENT("DisassembleDocument"),
    WRITEOFF_DOCUMENT("WriteoffDocument"),
    SALES_DOCUMENT("SalesDocument"),
    INCOMING_INVENTORY("IncomingInventory"),
    INCOMING_SERVICE("IncomingService"),
    OUTGOING_SERVICE(null),
    MENU_CHANGE("TreeMenuChangeDocument"),
    CONSOLIDATED_ORDER("ConsolidatedOrderDocument"),
    PRODUCTION_ORDER("ProductionOrderDocument");

    /** The simple name of the document class; null for a kind this build has no class of. */
    @Nullable
    private final String className;

    DocumentType(@Nullable String className) {
        this.className = className;
    }

    /** The class of the documents of this kind (resolved by name, so the enum needs none of them). */
    @SuppressWarnings("unchecked")
    @NotNull
    public Class<? extends AbstractDocument<?>> getDocumentClass() {
        if (className == null) {
            throw RestoException.format("There is no document class of type %s", this);
        }
        return (Class<? extends AbstractDocument<?>>) RestoServiceLocator.get(ClassResolver.class).forName(className);
    }
}
