/*
 * Adapts one side of an AccountingTransaction to the TransactionWrapper view. It reads the date,
 * sum and that side's amount from the transaction on each call instead of copying them when it is
 * built.
 */
package resto.back.accounting;

import java.util.Date;

import resto.back.store.recompute.ProductValue;

public class TransactionWrapperImpl implements TransactionWrapper {
    private final AccountingTransaction transaction;
    private final boolean from;

    /** {@code from}: the wrapper stands for the transaction's {@code from} side, else for its {@code to} side. */
    public TransactionWrapperImpl(AccountingTransaction transaction, boolean from) {
        this.transaction = transaction;
        this.from = from;
    }

    @Override
    public Date getDate() {
        return transaction.getDate();
    }

    @Override
    public boolean isStoreWriteoff() {
        // Only the from side can count as a write-off, and only when its account is a store; a
        // to-side wrapper always answers false.
        return from && transaction.getPart(true).getAccount().isStore();
    }

    @Override
    public ProductValue getProductValue() {
        return new ProductValue(transaction.getSum(), transaction.getPart(from).getAmount());
    }

    @Override
    public String toString() {
        return (from ? "from " : "to ") + transaction;
    }
}
