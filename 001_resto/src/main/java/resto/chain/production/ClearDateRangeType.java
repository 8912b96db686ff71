package resto.chain.production;

/** Where {@link ProductionOrderDocumentJspCleaner} removes the zero-amount production order lines. */
public enum ClearDateRangeType {
    /** Do nothing. */
    NOTHING,
    /** Bulk delete in the database; the entities in memory change only with a restart. */
    IN_DATABASE,
    /** Clear the documents of the client period in memory and save them. */
    IN_MEMORY
}
