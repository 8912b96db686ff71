/*
 * Serializes database maintenance jobs such as backups, shrinking, index rebuilds, event and image
 * cleaning and server restart, and records which job is running and how the last backups ended.
 * Factory methods build each job as a Runnable; jobs are serialized only when they are passed to
 * runDbMaintenanceTask or tryRunDbMaintenanceTask, which run them under one shared ReentrantLock
 * on the INSTANCE singleton. Each job calls onStart before its work and onStop in a finally block.
 * These two calls set the shared task type and start or end background tracking. Backup jobs also
 * store their failure, or clear it on success, in the two last-exception fields that callers read
 * through the getters.
 */
package resto.db.maintenance;

import java.sql.Connection;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.db.DbVendor;
import resto.db.cleaning.events.CleanEventsSettings;
import resto.db.cleaning.events.EventsCleaner;
import resto.db.cleaning.images.SavedImageCleaner;
import resto.db.maintenance.backup.DatabaseBackupType;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.db.mssql.SqlBackupHelper;
import resto.db.mssql.SqlServerHelper;
import resto.server.SystemService;
import resto.utils.exceptions.EnumNotImplementedException;
import resto.utils.log4j.RestoLogger;

/**
 * Задачи, связанные с обслуживанием БД
 */
public class DbMaintenanceTasks {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    // Singleton
    public static final DbMaintenanceTasks INSTANCE = new DbMaintenanceTasks();

    /**
     * Holds NOTHING while idle; onStart sets the running job's type and onStop resets it to
     * NOTHING, so it shows the current job, which the timeout message reports.
     */
    private DBMaintenanceTaskType taskType = DBMaintenanceTaskType.NOTHING;

    // null, если задача не запускалась или завершилась успешно
    @Nullable
    private Throwable lastFullBackupException = null;

    /**
     * Set by the partial and log backup jobs when they fail and cleared when they succeed; a
     * successful full automatic backup also clears it, but a failed one leaves it unchanged.
     */
    @Nullable
    private Throwable lastBackupException = null;



    /**
     * Задать текущее значение исключения, возникшее в результате работы полного {@link SqlBackupHelper#fullAutoBackup(boolean)} бэкапа БД
     * @param lastFullBackupException исключение или null, если данная задача не запускалась или завершилась успешно
     */
    public void setLastFullBackupException(@Nullable Throwable lastFullBackupException) {
        this.lastFullBackupException = lastFullBackupException;
    }

    /**
     * Задать текущее значение исключения, возникшее в результате работы полного / частичного бэкапа БД или бэкапа логов БД
     * @param lastBackupException исключение или null, если данная задача не запускалась или завершилась успешно
     */
    public void setLastBackupException(@Nullable Throwable lastBackupException) {
        this.lastBackupException = lastBackupException;
    }

    public static void runDbMaintenanceTask(@NotNull Runnable task) {
        // Blocks until no other maintenance job holds the shared lock, then runs the task on the
        // calling thread.
        INSTANCE.runDbMaintenanceTaskInternal(task);
    }

    public static void tryRunDbMaintenanceTask(long timeout, @NotNull Runnable task) throws InterruptedException, TimeoutException {
        // The timeout is in milliseconds; a TimeoutException means the task was not run at all.
        INSTANCE.tryRunDbMaintenanceTaskInternal(timeout, task);
    }

    public static DBMaintenanceTaskType getTaskType() {
        return INSTANCE.getTaskTypeInternal();
    }

    /**
     * Called only from onStart and onStop in this class.
     */
    protected void setTaskType(DBMaintenanceTaskType taskType) {
        this.taskType = taskType;
    }

    /**
     * Создать задачу очистки событий
     * @param cleanEventsSettings настройки очистки
     */
    public static Runnable createCleanEventsTask(@NotNull CleanEventsSettings cleanEventsSettings) {
        return new DbMaintenanceTasks.CleanEventsTask(cleanEventsSettings);
    }

    /**
     * Создать задачу очистки сохранённых изображений
     */
    public static Runnable createCleanSavedImagesTask() {
        return new DbMaintenanceTasks.CleanSavedImagesTask();
    }

    /**
     * Создать задачу полного резервного копирования базы данных
     */
    public static Runnable createFullDatabaseBackupTask(boolean isRebuildIndexes) {
        return new DbMaintenanceTasks.FullDatabaseBackupTask(isRebuildIndexes);
    }

    public static Runnable createManualFullBackupTask(boolean enableBackgroundTracking) {
        return new DbMaintenanceTasks.ManualFullBackupTask(enableBackgroundTracking);
    }

    /**
     * Создать задачу частичного резервного копирования базы данных
     */
    public static Runnable createPartiallyDatabaseBackupTask() {
        return new DbMaintenanceTasks.PartiallyDatabaseBackupTask();
    }

    /**
     * Создать задачу бэкапа транзакционных логов БД
     */
    public static Runnable createLogBackupTask() {
        return new LogBackupTask();
    }

    /**
     * Создать задачу очистки логов БД
     * @param runInSimpleRecoveryModel выполнять ли очистку в простой модели восстановления
     */
    public static Runnable createShrinkDatabaseLogTask(boolean runInSimpleRecoveryModel) {
        return new DbMaintenanceTasks.ShrinkDatabaseLogTask(runInSimpleRecoveryModel);
    }

    /**
     * Создать задачу очистки БД
     */
    public static Runnable createShrinkDatabaseTask() {
        return new DbMaintenanceTasks.ShrinkDatabaseTask();
    }

    /**
     * Создать задачу рестарта БД
     */
    public static Runnable createRestartDatabaseTask() {
        return new DbMaintenanceTasks.RestartDatabaseTask();
    }

    /**
     * Создать задачу перестроения индексов (принудительный режим, без ограничений по размеру и длительности).
     * @param runInBulkLoggedRecoveryModel выполнять ли перестроение в модели восстановления с неполным протоколированием
     */
    public static Runnable createRebuildIndexesTaskForce(boolean runInBulkLoggedRecoveryModel) {
        // Zero divider, zero minimum size and zero soft duration are passed unchanged to the index
        // or table rebuild helper.
        return new DbMaintenanceTasks.RebuildIndexesTask(0, 0, 0, runInBulkLoggedRecoveryModel);
    }

    /**
     * Создать задачу перестроения индексов при старте.<br/>
     * Параметры перестроения берутся из {@link RestoProperties}.
     */
    public static Runnable createRebuildIndexesTaskOnStart() {
        // Read from the service locator on each call, so the task gets the property values current
        // at creation time rather than at run time.
        RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        // The bulk-logged flag comes from isAllowChangeRecoveryModel, which runMsSql also checks,
        // so with the property on the bulk-logged path depends only on the recovery model being
        // FULL.
        return new DbMaintenanceTasks.RebuildIndexesTask(0, restoProperties.getDbIndexesRebuildMinSizeBytes(),
                restoProperties.getDbIndexesRebuildOnStartDurationLimitSoftSec(), restoProperties.isAllowChangeRecoveryModel());
    }

    /**
     * Создать задачу перестроения индексов (на случай, когда все необходимые параметры передаются явно).
     * @param durationLimitSoftSec лимит на работу задачи в мягком режиме, в секундах
     * @param runInBulkLoggedRecoveryModel выполнять ли перестроение в модели восстановления с неполным протоколированием
     */
    public static Runnable createRebuildIndexesTaskCustom(int divider, int minSizeBytes, int durationLimitSoftSec, boolean runInBulkLoggedRecoveryModel) {
        return new DbMaintenanceTasks.RebuildIndexesTask(divider, minSizeBytes, durationLimitSoftSec, runInBulkLoggedRecoveryModel);
    }

    /**
     * One lock for all jobs: two maintenance tasks never run at the same time if every caller goes
     * through the run methods.
     */
    private final Lock lock = new ReentrantLock();

    private void runDbMaintenanceTaskInternal(Runnable task) {
        // Taken before the try so that unlock in finally runs only if the lock is held.
        this.lock.lock();

        try {
            task.run();
        } finally {
            this.lock.unlock();
        }

    }

    private void tryRunDbMaintenanceTaskInternal(long timeout, @NotNull Runnable task) throws InterruptedException, TimeoutException {
        // Returns false if the lock stays busy for the whole timeout; an interrupt while waiting
        // throws InterruptedException to the caller.
        if (this.lock.tryLock(timeout, TimeUnit.MILLISECONDS)) {
            try {
                // The inner call locks the same lock again; this works because ReentrantLock lets
                // the holding thread re-acquire it, making the hold count two, and each level
                // releases one hold in its own finally.
                this.runDbMaintenanceTaskInternal(task);
            } finally {
                this.lock.unlock();
            }
        } else {
            // The reported type comes from the job that holds the lock at that moment; it can be
            // NOTHING if that job has not reached onStart yet.
            throw new TimeoutException(String.format("Wait timeout exceeded (%d ms): another maintenance task is executing (%s)", timeout, this.getTaskType()));
        }
    }

    private DBMaintenanceTaskType getTaskTypeInternal() {
        return this.taskType;
    }

    private boolean isInWorkInternal() {
        // True between a job's onStart and its onStop.
        return this.taskType != DBMaintenanceTaskType.NOTHING;
    }

    /*Выполняется до запуска задачи*/
    protected static void onStart(DBMaintenanceTaskType taskType) {
        // The task type's enum name is passed as both arguments to the tracker.
        DbMaintenanceTasks.INSTANCE.getTracker().startBackgroundTracking(taskType.name(), taskType.name());
        // The type is set after tracking starts; onStop ends tracking and then resets it.
        DbMaintenanceTasks.INSTANCE.setTaskType(taskType);
    }

    /*Выполняется после завершения задачи*/
    protected static void onStop() {
        DbMaintenanceTasks.INSTANCE.getTracker().endBackgroundTracking();
        DbMaintenanceTasks.INSTANCE.setTaskType(DBMaintenanceTaskType.NOTHING);
    }

    /**
     * Вернуть исключение, возникшее в результате работы полного {@link SqlBackupHelper#fullAutoBackup(boolean)} бэкапа БД,
     * или null, если задача не запускалась или отработала успешно
     */
    @Nullable
    public Throwable getLastFullBackupException() {
        return lastFullBackupException;
    }

    /**
     * Вернуть исключение, возникшее в результате работы полного / частичного бэкапа БД или бэкапа логов БД,
     * или null, если задача не запускалась или отработала успешно
     */
    @Nullable
    public Throwable getLastBackupException() {
        return lastBackupException;
    }

    private BackgroundTaskTracker tracker;

    @NotNull
    public BackgroundTaskTracker getTracker() {
        // Resolved from the service locator on first use and cached, so later calls reuse the same
        // tracker.
        if (this.tracker == null) {
            this.tracker = RestoServiceLocator.get(BackgroundTaskTracker.class);
        }

        return this.tracker;
    }

    /**
     * Lets a job body throw checked exceptions while still being a Runnable.
     */
    protected interface ThrowableTask extends Runnable {
        void runExc() throws Exception;

        default void run() {
            try {
                this.runExc();
            } catch (Exception e) {
                // Any Exception from runExc is passed to RestoException.rethrow and the result is
                // thrown, so run() declares no checked exceptions; Errors pass through unchanged.
                throw RestoException.rethrow(e);
            }
        }
    }

    private static class CleanEventsTask implements ThrowableTask {
        @NotNull
        private final CleanEventsSettings cleanEventsSettings;

        public CleanEventsTask(@NotNull CleanEventsSettings cleanEventsSettings) {
            this.cleanEventsSettings = cleanEventsSettings;
        }

        public void runExc() {
            // Event cleaning runs on every vendor; onStop runs even when the cleaner throws.
            try {
                DbMaintenanceTasks.onStart(DBMaintenanceTaskType.CLEAREVENTS);
                EventsCleaner.getSingleton().execute(this.cleanEventsSettings);
            } finally {
                DbMaintenanceTasks.onStop();
            }
        }
    }

    private static class CleanSavedImagesTask implements ThrowableTask {
        public CleanSavedImagesTask() {
        }

        public void runExc() {
            // No vendor check and no exception recording; failures only propagate.
            try {
                DbMaintenanceTasks.onStart(DBMaintenanceTaskType.CLEARSAVEDIMAGE);
                SavedImageCleaner.getSingleton().doCleaning();
            } finally {
                DbMaintenanceTasks.onStop();
            }
        }
    }

    private static class FullDatabaseBackupTask implements ThrowableTask {
        /**
         * Stays false when the no-argument constructor is used.
         */
        private boolean isRebuildIndexes;

        public FullDatabaseBackupTask() {
        }

        public FullDatabaseBackupTask(boolean isRebuildIndexes) {
            this.isRebuildIndexes = isRebuildIndexes;
        }

        public void runExc() throws Exception {
            try {
                DbMaintenanceTasks.onStart(DBMaintenanceTaskType.BACKUP);
                // Vendor checks, if any, are left to SqlBackupHelper; this task calls
                // fullAutoBackup on every vendor.
                SqlBackupHelper.fullAutoBackup(isRebuildIndexes);
                // A successful full backup clears both recorded failures, including one left by an
                // earlier partial or log backup.
                DbMaintenanceTasks.INSTANCE.setLastFullBackupException(null);
                DbMaintenanceTasks.INSTANCE.setLastBackupException(null);
            } catch (Throwable e) {
                // Only the full-backup failure is recorded; the general backup failure keeps its
                // previous value. The same throwable is rethrown unchanged.
                DbMaintenanceTasks.INSTANCE.setLastFullBackupException(e);
                throw e;
            } finally {
                DbMaintenanceTasks.onStop();
            }
        }
    }

    private static class ManualFullBackupTask implements ThrowableTask {
        private boolean enableBackgroundTracking;

        public ManualFullBackupTask(boolean enableBackgroundTracking) {
            this.enableBackgroundTracking = enableBackgroundTracking;
        }

        public void runExc() throws Exception {
            // On any vendor other than MSSQL the task logs a warning and returns normally, without
            // calling onStart or onStop.
            if (SqlServerHelper.getDbVendor() != DbVendor.MSSQL) {
                DbMaintenanceTasks.LOG.warn.format("Unable to perform manual full backup. This operation supported only on MSSQL");
            } else {
                try {
                    // A master connection is used, and the backup helper receives it directly.
                    Connection c = RestoServiceLocator.get(SQLServerConnectionProperties.class).createMasterConnection();
                    Throwable primaryError = null;

                    try {
                        // With tracking off, the backup runs without a task type or tracker entry,
                        // and the last-exception fields are never touched either way.
                        if (this.enableBackgroundTracking) {
                            DbMaintenanceTasks.onStart(DBMaintenanceTaskType.BACKUP);
                        }

                        // Manual mode, full database backup type and no backup settings (null) are
                        // passed.
                        SqlBackupHelper.backup(c, BackupMode.MANUAL, DatabaseBackupType.DATABASE, null);
                    } catch (Throwable e) {
                        primaryError = e;
                        throw e;
                    } finally {
                        // Closing works like try-with-resources: if the backup failed, a close
                        // failure is added as suppressed to the backup's exception so the backup
                        // error is the one that propagates; if the backup succeeded, a close
                        // failure propagates by itself.
                        if (c != null) {
                            if (primaryError != null) {
                                try {
                                    c.close();
                                } catch (Throwable closeError) {
                                    primaryError.addSuppressed(closeError);
                                }
                            } else {
                                c.close();
                            }
                        }

                    }
                } finally {
                    // Matches the conditional onStart so tracking is only ended when it was
                    // enabled.
                    if (this.enableBackgroundTracking) {
                        DbMaintenanceTasks.onStop();
                    }
                }
            }

        }
    }

    private static class PartiallyDatabaseBackupTask implements ThrowableTask {
        public PartiallyDatabaseBackupTask() {
        }

        public void runExc() throws Exception {
            if (SqlServerHelper.getDbVendor() != DbVendor.MSSQL) {
                DbMaintenanceTasks.LOG.warn.format("Unable to perform partial backup. This operation supported only on MSSQL");
            } else {
                // Backup settings are read before the try, so a failure here is thrown without
                // being recorded in lastBackupException.
                BackupSettings backupSettings = SqlBackupHelper.getBackupSettings();

                try {
                    Connection c = RestoServiceLocator.get(SQLServerConnectionProperties.class).createMasterConnection();
                    Throwable primaryError = null;

                    try {
                        // onStart runs only after the connection is open, while the outer finally
                        // calls onStop whether or not it was reached.
                        DbMaintenanceTasks.onStart(DBMaintenanceTaskType.BACKUP);
                        // Automatic mode with the differential type makes this a partial backup,
                        // and it is passed the settings read above.
                        SqlBackupHelper.backup(c, BackupMode.AUTOMATIC, DatabaseBackupType.DATABASE_DIFFERENTIAL, backupSettings);
                        // Cleared only after the backup returns; a close failure after this point
                        // is still caught below and recorded.
                        DbMaintenanceTasks.INSTANCE.setLastBackupException(null);
                    } catch (Throwable e) {
                        primaryError = e;
                        throw e;
                    } finally {
                        if (c != null) {
                            if (primaryError != null) {
                                try {
                                    c.close();
                                } catch (Throwable closeError) {
                                    primaryError.addSuppressed(closeError);
                                }
                            } else {
                                c.close();
                            }
                        }

                    }
                } catch (Throwable e) {
                    // Any failure, including failing to open or close the connection, is recorded
                    // as the last backup exception and then rethrown.
                    DbMaintenanceTasks.INSTANCE.setLastBackupException(e);
                    throw e;
                } finally {
                    DbMaintenanceTasks.onStop();
                }
            }

        }
    }

    private static class LogBackupTask implements ThrowableTask {
        public LogBackupTask() {
        }

        public void runExc() throws Exception {
            // Same guard as the partial backup: non-MSSQL logs and returns without recording
            // anything.
            if (SqlServerHelper.getDbVendor() != DbVendor.MSSQL) {
                DbMaintenanceTasks.LOG.warn.format("Unable to backup transact logs. This operation supported only on MSSQL");
            } else {
                BackupSettings backupSettings = SqlBackupHelper.getBackupSettings();

                try {
                    Connection c = RestoServiceLocator.get(SQLServerConnectionProperties.class).createMasterConnection();
                    Throwable primaryError = null;

                    try {
                        DbMaintenanceTasks.onStart(DBMaintenanceTaskType.BACKUP);
                        // Differs from the partial backup only in the LOG backup type; both jobs
                        // share the lastBackupException field, so the later one to finish
                        // determines its value.
                        SqlBackupHelper.backup(c, BackupMode.AUTOMATIC, DatabaseBackupType.LOG, backupSettings);
                        DbMaintenanceTasks.INSTANCE.setLastBackupException(null);
                    } catch (Throwable e) {
                        primaryError = e;
                        throw e;
                    } finally {
                        if (c != null) {
                            if (primaryError != null) {
                                try {
                                    c.close();
                                } catch (Throwable closeError) {
                                    primaryError.addSuppressed(closeError);
                                }
                            } else {
                                c.close();
                            }
                        }

                    }
                } catch (Throwable e) {
                    // Records the failure in the same field the partial backup uses, then rethrows
                    // it.
                    DbMaintenanceTasks.INSTANCE.setLastBackupException(e);
                    throw e;
                } finally {
                    DbMaintenanceTasks.onStop();
                }
            }

        }
    }

    private static class ShrinkDatabaseLogTask implements ThrowableTask {
        private boolean runInSimpleRecoveryModel;

        public ShrinkDatabaseLogTask(boolean runInSimpleRecoveryModel) {
            this.runInSimpleRecoveryModel = runInSimpleRecoveryModel;
        }

        public void runExc() throws Exception {
            try {
                DbMaintenanceTasks.onStart(DBMaintenanceTaskType.CLEARLOG);
                // The flag is passed straight to shrinkLog; this task does no vendor check.
                SqlBackupHelper.shrinkLog(this.runInSimpleRecoveryModel);
            } finally {
                DbMaintenanceTasks.onStop();
            }

        }
    }

    private static class ShrinkDatabaseTask implements ThrowableTask {
        public ShrinkDatabaseTask() {
        }

        public void runExc() throws Exception {
            try {
                DbMaintenanceTasks.onStart(DBMaintenanceTaskType.CLEARDB);
                // The database shrink reports no failures into the last-exception fields; they
                // propagate through run().
                SqlServerHelper.shrinkDb();
            } finally {
                DbMaintenanceTasks.onStop();
            }

        }
    }

    private static class RestartDatabaseTask implements ThrowableTask {
        public RestartDatabaseTask() {
        }

        public void runExc() {
            try {
                DbMaintenanceTasks.onStart(DBMaintenanceTaskType.RESTART);
                // If stopping throws, startSQLServer is skipped and the exception propagates after
                // onStop.
                SystemService.stopSQLServer();
                SystemService.startSQLServer();
            } finally {
                DbMaintenanceTasks.onStop();
            }

        }
    }

    private static class RebuildIndexesTask implements ThrowableTask {
        /**
         * The four fields are passed unchanged to the rebuild helpers; this class does not check
         * their ranges.
         */
        private int divider;
        private int minSizeBytes;
        private int durationLimitSoftSec;
        private boolean runInBulkLoggedRecoveryModel;

        public RebuildIndexesTask(int divider, int minSizeBytes, int durationLimitSoftSec, boolean runInBulkLoggedRecoveryModel) {
            this.divider = divider;
            this.minSizeBytes = minSizeBytes;
            this.durationLimitSoftSec = durationLimitSoftSec;
            this.runInBulkLoggedRecoveryModel = runInBulkLoggedRecoveryModel;
        }

        public void runExc() throws Exception {
            RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
            // The vendor comes from RestoProperties here, whereas the backup tasks ask
            // SqlServerHelper.
            DbVendor dbVendor = restoProperties.getDbVendor();
            switch (dbVendor) {
                case MSSQL:
                    this.runMsSql();
                    break;
                case POSTGRES:
                    this.runPostgreSql();
                    break;
                default:
                    // Any vendor other than MSSQL or POSTGRES fails with
                    // EnumNotImplementedException before any tracking starts.
                    throw new EnumNotImplementedException(dbVendor);
            }
        }

        private void runMsSql() throws Exception {
            // Settings may be null; the conditions below check for null before reading the
            // schedule.
            BackupSettings backupSettings = SqlBackupHelper.getBackupSettings();
            RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
            try {
                Connection c = RestoServiceLocator.get(SQLServerConnectionProperties.class).createMasterConnection();
                Throwable primaryError = null;

                try {
                    DbMaintenanceTasks.onStart(DBMaintenanceTaskType.REBUILDINDEX);
                    // All three must hold for the bulk-logged path: recovery model changes are
                    // allowed, the configured model is exactly "FULL" and the task was created
                    // with the bulk-logged flag. Any other combination rebuilds in place.
                    if (restoProperties.isAllowChangeRecoveryModel() && Objects.equals("FULL", restoProperties.getDatabaseRecoveryModel()) && this.runInBulkLoggedRecoveryModel) {
                        // A log backup is taken before the rebuild only if autobackups are enabled
                        // and the schedule exists with log backups enabled.
                        if (SqlBackupHelper.isEnableAutobackups() && backupSettings != null && backupSettings.getBackupSchedule() != null && backupSettings.getBackupSchedule().isLogBackupEnabled()) {
                            SqlBackupHelper.backup(c, BackupMode.AUTOMATIC, DatabaseBackupType.LOG, backupSettings);
                        }

                        // The rebuild is passed as a callback to runInBulkLoggedRecoveryModel,
                        // together with the master connection and the user database name.
                        SqlBackupHelper.runInBulkLoggedRecoveryModel(c, RestoServiceLocator.get(SQLServerConnectionProperties.class).getUserDbName(), () -> {
                            SqlServerHelper.performRebuildIndexes(this.divider, this.minSizeBytes, this.durationLimitSoftSec);
                        });
                        String backupTypeAfterIndexRebuild = restoProperties.getBackupAfterIndexRebuild();
                        // The follow-up backup also requires log backups enabled in the schedule,
                        // even when the configured type is not LOG.
                        if (SqlBackupHelper.isEnableAutobackups() && !Objects.equals("NONE", backupTypeAfterIndexRebuild) && backupSettings != null && backupSettings.getBackupSchedule() != null && backupSettings.getBackupSchedule().isLogBackupEnabled()) {
                            // The property value must match a DatabaseBackupType constant name,
                            // for example "LOG" gives DatabaseBackupType.LOG; an unknown name
                            // makes valueOf throw IllegalArgumentException after the rebuild has
                            // already finished.
                            SqlBackupHelper.backup(c, BackupMode.AUTOMATIC, DatabaseBackupType.valueOf(backupTypeAfterIndexRebuild), backupSettings);
                        }
                    } else {
                        // This path uses the same rebuild parameters but never uses the opened
                        // connection for anything other than closing it.
                        SqlServerHelper.performRebuildIndexes(this.divider, this.minSizeBytes, this.durationLimitSoftSec);
                    }
                } catch (Throwable e) {
                    primaryError = e;
                    throw e;
                } finally {
                    if (c != null) {
                        if (primaryError != null) {
                            try {
                                c.close();
                            } catch (Throwable closeError) {
                                primaryError.addSuppressed(closeError);
                            }
                        } else {
                            c.close();
                        }
                    }

                }
            } finally {
                // Ends tracking for REBUILDINDEX even if opening the connection failed before
                // onStart was called.
                DbMaintenanceTasks.onStop();
            }

        }

        private void runPostgreSql() {
            try {
                DbMaintenanceTasks.onStart(DBMaintenanceTaskType.REBUILDINDEX);
                // On PostgreSQL the same parameters go to performRebuildTables, with no connection
                // and no recovery model handling.
                SqlServerHelper.performRebuildTables(this.divider, this.minSizeBytes, this.durationLimitSoftSec);
            } finally {
                DbMaintenanceTasks.onStop();
            }
        }
    }
}
