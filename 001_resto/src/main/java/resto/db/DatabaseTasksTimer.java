package resto.db;

import java.util.concurrent.Executors;

import resto.NamedThreadFactory;
import resto.db.maintenance.DbMaintenanceTasks;
import resto.utils.log4j.RestoLogger;

/** Runs the database maintenance tasks asked for while the server starts, once it is up. */
public enum DatabaseTasksTimer {
    INSTANCE;

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private volatile boolean backupAtStart;

    /** A full backup is due: a schema change ran outside the full recovery model (SQL Server). */
    public void scheduleBackupAtStart() {
        backupAtStart = true;
    }

    /** Starts the tasks asked for, in the background. */
    public void start() {
        if (backupAtStart) {
            backupAtStart = false;
            Executors.newSingleThreadExecutor(NamedThreadFactory.singleDaemon("db-backup-at-start")).execute(() -> {
                try {
                    DbMaintenanceTasks.runDbMaintenanceTask(DbMaintenanceTasks.createFullDatabaseBackupTask(false));
                } catch (RuntimeException e) {
                    LOG.error.format(e, "Backup after the schema change failed");
                }
            });
        }
    }
}
