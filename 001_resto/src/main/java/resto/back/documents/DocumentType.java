package resto.back.documents;

/** The kinds of documents. The names are stored (see {@link DocumentTypeMapping}), so they never change. */
public enum DocumentType {
    INCOMING_INVOICE,
    INCOMING_RETURNED_INVOICE,
    OUTGOING_INVOICE,
    RETURNED_INVOICE,
    INTERNAL_TRANSFER,
    PRODUCTION_DOCUMENT,
    TRANSFORMATION_DOCUMENT,
    DISASSEMBLE_DOCUMENT,
    WRITEOFF_DOCUMENT,
    SALES_DOCUMENT,
    INCOMING_INVENTORY,
    INCOMING_SERVICE,
    OUTGOING_SERVICE,
    MENU_CHANGE,
    CONSOLIDATED_ORDER
}
