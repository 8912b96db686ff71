package resto.back.accounting.dao;

/**
 * Runs after the schema update of an existing database, to bring totals kept beside the
 * transactions up to date with rows the update may have changed.
 */
public final class TransactionsSumSessionInitializer {
    private TransactionsSumSessionInitializer() {
    }

    /**
     * This build keeps no totals beside the transactions: every balance is summed from the
     * transaction rows when asked for ({@link AccountingBalanceSelector}), so none can be stale.
     */
    public static void calculateSummarizedTransactions() {
    }
}
