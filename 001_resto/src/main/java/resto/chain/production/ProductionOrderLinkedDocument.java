package resto.chain.production;

/** A document that carries out (a part of) a production order: the goods it moves are shipped, then received. */
public interface ProductionOrderLinkedDocument {
    boolean isShipped();

    boolean isReceived();

    /** Deletes the document the way a user would, keeping it (marked deleted) in the database. */
    void softDelete();
}
