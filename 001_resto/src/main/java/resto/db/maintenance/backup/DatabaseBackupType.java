package resto.db.maintenance.backup;

import org.jetbrains.annotations.NotNull;

/** A kind of SQL Server backup: what BACKUP/RESTORE works on and the WITH options it adds. */
public enum DatabaseBackupType {
    DATABASE("DATABASE", ""),
    DATABASE_DIFFERENTIAL("DATABASE", "DIFFERENTIAL"),
    LOG("LOG", ""),
    /** The log not yet backed up, taken before a restore; it leaves the database restoring. */
    LOG_TAIL("LOG", "NORECOVERY"),
    /** A part of a backup file this server cannot restore. */
    UNSUPPORTED("", "");

    @NotNull
    private final String type;
    @NotNull
    private final String backupOptions;

    DatabaseBackupType(@NotNull String type, @NotNull String backupOptions) {
        this.type = type;
        this.backupOptions = backupOptions;
    }

    @NotNull
    public String getType() {
        return type;
    }

    @NotNull
    public String getBackupOptions() {
        return backupOptions;
    }
}
