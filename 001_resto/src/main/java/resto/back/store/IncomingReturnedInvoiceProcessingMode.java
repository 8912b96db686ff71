package resto.back.store;

/** What becomes of goods guests bring back (see {@link IncomingReturnedInvoice}). */
public enum IncomingReturnedInvoiceProcessingMode {
    /** They come back to the store they were sold from. */
    RETURN_TO_STORE,
    /** They do not come back to a store (spoilt, say); only the revenue is returned. */
    NO_RETURN_TO_STORE
}
