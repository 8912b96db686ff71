package resto.db;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.NamedThreadFactory;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.cleaning.events.CleanEventsSettings;
import resto.db.maintenance.BackupSchedule;
import resto.db.maintenance.BackupSettings;
import resto.db.maintenance.DbMaintenanceTasks;
import resto.db.mssql.SqlBackupHelper;
import resto.front.CafeSetup;
import resto.utils.log4j.RestoLogger;

/**
 * Runs the database maintenance tasks: those asked for while the server starts, once it is up, and
 * those that the settings of CafeSetup schedule, each when its time has come since it last ran.
 */
public enum DatabaseTasksTimer {
    INSTANCE;

    private static final RestoLogger LOG = RestoLogger.getLogger();
    private static final int PERIOD_SEC = 60;
    /** A due task waits so long for another maintenance task to end, else it waits for the next round. */
    private static final long WAIT_MILLIS = 10_000;

    private volatile boolean backupAtStart;
    /** When each scheduled task last ran; a task that has not run counts from the server's start. */
    private final Map<String, LocalDateTime> lastRuns = new HashMap<>();
    private final LocalDateTime started = LocalDateTime.now();

    /** A full backup is due: a schema change ran outside the full recovery model (SQL Server). */
    public void scheduleBackupAtStart() {
        backupAtStart = true;
    }

    /** Starts the tasks asked for, in the background, and the schedule. */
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
        Executors.newSingleThreadScheduledExecutor(NamedThreadFactory.singleDaemon("db-maintenance")).scheduleWithFixedDelay(
                () -> {
                    try {
                        runDueTasks(LocalDateTime.now());
                    } catch (RuntimeException e) {
                        LOG.error.format(e, "Scheduled database tasks failed");
                    }
                }, PERIOD_SEC, PERIOD_SEC, TimeUnit.SECONDS);
    }

    /** Runs, one after another, the scheduled tasks due by {@code now}. */
    void runDueTasks(@NotNull LocalDateTime now) {
        CafeSetup setup = CafeSetup.getCafe();
        CleanEventsSettings cleaning = setup.getCleanEventsSettings();
        if (cleaning.isEnabled()) {
            runDaily("clean events", cleaning.getTime(), now, () -> DbMaintenanceTasks.createCleanEventsTask(cleaning));
            runDaily("clean saved images", cleaning.getTime(), now, DbMaintenanceTasks::createCleanSavedImagesTask);
        }
        BackupSettings backupSettings = setup.getBackupSettings();
        BackupSchedule schedule = backupSettings == null ? null : backupSettings.getBackupSchedule();
        if (schedule == null) {
            return;
        }
        runDaily("full backup", schedule.getFullBackupTime(), now, sqlServerOnly("full backup", () -> DbMaintenanceTasks.createFullDatabaseBackupTask(false)));
        runDaily("partial backup", schedule.getPartialBackupTime(), now, DbMaintenanceTasks::createPartiallyDatabaseBackupTask);
        if (schedule.isLogBackupEnabled()) {
            runIfDue("log backup", lastRun("log backup").plus(schedule.getLogBackupInterval()), now, DbMaintenanceTasks::createLogBackupTask);
        }
        runDaily("shrink log", schedule.getShrinkLogTime(), now, sqlServerOnly("shrink log",
                () -> DbMaintenanceTasks.createShrinkDatabaseLogTask(schedule.isShrinkLogInSimpleRecoveryModel())));
        runDaily("shrink database", schedule.getShrinkDatabaseTime(), now, sqlServerOnly("shrink database", DbMaintenanceTasks::createShrinkDatabaseTask));
        RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        runDaily("rebuild indexes", schedule.getRebuildIndexesTime(), now, () -> schedule.isRebuildIndexesForce()
                ? DbMaintenanceTasks.createRebuildIndexesTaskForce(properties.isAllowChangeRecoveryModel())
                : DbMaintenanceTasks.createRebuildIndexesTaskCustom(schedule.getRebuildIndexesDivider(),
                properties.getDbIndexesRebuildMinSizeBytes(), schedule.getRebuildIndexesDurationLimitSoftSec(),
                properties.isAllowChangeRecoveryModel()));
    }

    /** Elsewhere than on SQL Server the task only warns, as the partial and log backups do. */
    @NotNull
    private static Supplier<Runnable> sqlServerOnly(@NotNull String name, @NotNull Supplier<Runnable> task) {
        return () -> SqlBackupHelper.isEnableAutobackups() ? task.get()
                : () -> LOG.warn.format("Unable to perform %s. This operation supported only on MSSQL", name);
    }

    private void runDaily(@NotNull String name, @Nullable LocalTime time, @NotNull LocalDateTime now, @NotNull Supplier<Runnable> task) {
        if (time != null) {
            LocalDateTime last = lastRun(name);
            LocalDateTime due = last.toLocalDate().atTime(time);
            runIfDue(name, due.isAfter(last) ? due : due.plusDays(1), now, task);
        }
    }

    private void runIfDue(@NotNull String name, @NotNull LocalDateTime due, @NotNull LocalDateTime now, @NotNull Supplier<Runnable> task) {
        if (due.isAfter(now)) {
            return;
        }
        LOG.info.format("Scheduled database task: %s", name);
        try {
            DbMaintenanceTasks.tryRunDbMaintenanceTask(WAIT_MILLIS, task.get());
        } catch (TimeoutException e) {
            LOG.warn.format("%s put off: %s", name, e.getMessage());
            return;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        } catch (RuntimeException e) {
            LOG.error.format(e, "Scheduled database task failed: %s", name);
        }
        lastRuns.put(name, now);
    }

    @NotNull
    private LocalDateTime lastRun(@NotNull String name) {
        return lastRuns.getOrDefault(name, started);
    }
}
