package resto.db.maintenance;

/** Who asked for a backup: the schedule, or a user (a copy-only backup outside the backup chain). */
public enum BackupMode {
    AUTOMATIC,
    MANUAL
}
