package resto.db.maintenance;

/** How a database is restored from its backup file. */
public class DatabaseRestoreOptions {
    private final boolean allowRestoreWithoutTailLogs;
    private final boolean useDifferentialBackup;

    /**
     * @param allowRestoreWithoutTailLogs restore even if the tail of the log cannot be backed up first
     * @param useDifferentialBackup       start from the last differential backup instead of every log since the full one
     */
    public DatabaseRestoreOptions(boolean allowRestoreWithoutTailLogs, boolean useDifferentialBackup) {
        this.allowRestoreWithoutTailLogs = allowRestoreWithoutTailLogs;
        this.useDifferentialBackup = useDifferentialBackup;
    }

    public boolean isAllowRestoreWithoutTailLogs() {
        return allowRestoreWithoutTailLogs;
    }

    public boolean isUseDifferentialBackup() {
        return useDifferentialBackup;
    }
}
