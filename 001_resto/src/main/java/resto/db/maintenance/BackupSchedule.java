package resto.db.maintenance;

/** Which automatic backups of the database are taken. */
public class BackupSchedule {
    /** Transaction log backups between the full and differential ones (SQL Server, full recovery model). */
    private boolean logBackupEnabled;

    public boolean isLogBackupEnabled() {
        return logBackupEnabled;
    }
}
