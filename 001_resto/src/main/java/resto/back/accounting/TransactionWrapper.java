package resto.back.accounting;

import java.util.Date;

import resto.back.store.recompute.ProductValue;

/** One side of a transaction as a listing shows it. */
public interface TransactionWrapper {
    Date getDate();

    /** Whether goods leave a store on this side. */
    boolean isStoreWriteoff();

    /** The side's goods amount with the transaction's sum. */
    ProductValue getProductValue();
}
