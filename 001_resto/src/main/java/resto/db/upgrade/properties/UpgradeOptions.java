package resto.db.upgrade.properties;

/**
 * How an upgrade script works through one of its tables.
 */
public class UpgradeOptions {
    private final boolean singleTransaction;
    private final int maxFillFactor;
    private final boolean restoreIndexes;

    /**
     * @param singleTransaction the index changes are committed with the script's work, not before it
     * @param maxFillFactor     the highest fill factor the table may keep while it is updated (100: any)
     * @param restoreIndexes    the indexes removed for the script are re-created after it
     */
    public UpgradeOptions(boolean singleTransaction, int maxFillFactor, boolean restoreIndexes) {
        this.singleTransaction = singleTransaction;
        this.maxFillFactor = maxFillFactor;
        this.restoreIndexes = restoreIndexes;
    }

    public boolean isSingleTransaction() {
        return singleTransaction;
    }

    public int getMaxFillFactor() {
        return maxFillFactor;
    }

    public boolean isRestoreIndexes() {
        return restoreIndexes;
    }

    @Override
    public String toString() {
        return String.format("singleTransaction=%s, maxFillFactor=%d, restoreIndexes=%s", singleTransaction, maxFillFactor, restoreIndexes);
    }
}
