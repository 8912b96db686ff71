package resto.db.maintenance;

import org.jetbrains.annotations.Nullable;

/** The database backup settings kept in CafeSetup. */
public class BackupSettings {
    @Nullable
    private BackupSchedule backupSchedule = new BackupSchedule();

    @Nullable
    public BackupSchedule getBackupSchedule() {
        return backupSchedule;
    }
}
