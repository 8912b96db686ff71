package resto.db.maintenance;

import org.jetbrains.annotations.NotNull;

/** Maintenance operations asked for by users and by the start, run one at a time. */
public final class DBMaintenanceService {
    private DBMaintenanceService() {
    }

    /** A copy-only full backup now (SQL Server; elsewhere only a warning). */
    public static void manualBackupNow() {
        DbMaintenanceTasks.runDbMaintenanceTask(DbMaintenanceTasks.createManualFullBackupTask(true));
    }

    /** Stops and starts the database server. */
    public static void restartDB() {
        DbMaintenanceTasks.runDbMaintenanceTask(DbMaintenanceTasks.createRestartDatabaseTask());
    }

    @NotNull
    public static DBMaintenanceTaskType getDBMaintenanceCurrentTask() {
        return DbMaintenanceTasks.getTaskType();
    }
}
