/*
 * Runs a watchdog probe against the database over the monitoring connection in auto-commit mode
 * and turns the outcome into a CheckResult. When the global DB lock is enabled, the probe renews
 * that lock; otherwise it runs a trivial SELECT. A stolen lock gives a FATAL result and fires a
 * system event once per change of intruder. After a successful probe on a non-PostgreSQL database,
 * recorded backup failures and a recovery-model mismatch are reported as warnings. Exceptions are
 * decoded into a DatabaseErrorCode: schema, suspect and full-log errors are fatal and recorded in
 * a set exposed to callers, while lost connections and deadlocks are tolerated for 20 seconds
 * after the last success.
 */
package resto.watchdog;

import java.sql.SQLException;
import java.time.Duration;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.QueryBuilder;
import resto.db.datasource.RestoDataSource;
import resto.db.hibernate.HibernateUtil;
import resto.db.lock.DBLock;
import resto.db.lock.DbLockManager;
import resto.db.lock.DbLockStolenException;
import resto.db.maintenance.DBMaintenanceService;
import resto.db.maintenance.DBMaintenanceTaskType;
import resto.db.maintenance.DatabaseErrorCode;
import resto.db.maintenance.DbMaintenanceTasks;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.db.mssql.SqlBackupHelper;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.server.SystemEventType;
import resto.utils.log4j.RestoLogger;

public class DatabaseChecker extends AbstractWatchDogChecker {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Cheapest possible round-trip, used as a liveness probe when the global lock is not in use.
     */
    private final static QueryBuilder CHECK_DB_STATE_QUERY = new QueryBuilder("SELECT 1");

    /**
     * Collects the fatal codes seen across checks (schema, suspect, full log); this class only
     * ever adds to it, and getErrorSet hands out this same set.
     */
    private final Set<DatabaseErrorCode> errorSet = EnumSet.noneOf(DatabaseErrorCode.class);

    @NotNull
    private final RestoProperties restoProperties;
    /**
     * Used on each check to renew the global lock, and to fire the WATCHDOG_DB_LOCK system event
     * when the lock is found stolen.
     */
    @NotNull
    private final DbLockManager dbLockManager;

    // GUID хоста, который переподключился
    @Nullable
    private Guid intruderInstanceId;
    // Время последнего удачного соединения (System.nanoTime)
    private long lastSuccessfulConnectNanos = System.nanoTime();


    /**
     * lastSuccessfulConnectNanos starts at construction time, so the 20-second grace for
     * connection errors also covers the first checks after the checker is created.
     */
    public DatabaseChecker(@NotNull RestoProperties restoProperties, @NotNull DbLockManager dbLockManager, boolean canRunWhileStarting) {
        this.restoProperties = restoProperties;
        this.dbLockManager = dbLockManager;
        this.canRunWhileStarting = canRunWhileStarting;
    }

    /**
     * Every exception from the probe or from the follow-up backup and recovery-model queries lands
     * in the single catch below, so all of them are classified the same way.
     */
    @Override
    @NotNull
    public CheckResult performCheck() {
        final CheckResult result;
        try {
            result = DBUtil.callInAutoCommitMode(RestoDataSource.MONITORING_CONNECTION, connection -> {
                // Runs the lock renewal or probe through JdbcTemplate on the already-open
                // monitoring connection, the same one the later recovery-model query uses;
                // JdbcTemplate wraps SQL errors, which is why the catch block searches the cause
                // chain for the SQLException.
                final JdbcTemplate jdbc = new JdbcTemplate(new SingleConnectionDataSource(connection, false));
                CheckResult result1 = jdbc.execute((java.sql.Connection connection1) -> {
                    CheckResult retResult = CheckResult.SUCCESS;
                    try {
                        if (restoProperties.isDbGlobalLockEnabled()) {
                            // Renewal uses the predefined global lock GUID; the case where another
                            // server holds the lock arrives as DbLockStolenException and is
                            // handled below.
                            DBLock existingDbLock = dbLockManager.renewLock(connection1, PredefinedGuids.DB_LOCK_GLOBAL.getId());
                            if (existingDbLock.getTimestampBreak() != null) {
                                // Сброс и захват lock'а произошёл успешно
                                LOG.warn.format("Another server tries to connect to db");
                            }
                        } else {
                            CHECK_DB_STATE_QUERY.execute(connection1);
                        }
                        // Set only after the renewal or probe completes, so it marks the starting
                        // point of the grace period used in the catch block.
                        lastSuccessfulConnectNanos = System.nanoTime();
                    } catch (DbLockStolenException e1) {
                        LOG.fatal.stacktrace(e1);
                        DBLock existingLock = e1.getExistingDbLock();
                        String description;
                        // Without lock details the intruder is unknown: the event fires only if an
                        // intruder was recorded before, and that record is cleared, so repeated
                        // anonymous steals fire no further events.
                        if (existingLock == null) {
                            description = LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DB_LOCK_STOLEN, null, null, null, null);
                            retResult = new CheckResult(ProblemSeverity.FATAL, description);
                            if (intruderInstanceId != null) {
                                intruderInstanceId = null;
                                dbLockManager.fireSystemEvent(SystemEventType.WATCHDOG_DB_LOCK, description);
                            }
                        } else {
                            description = LocalizationUtil.getMessage(
                                    RestoServerResources.WATCHDOG_DB_LOCK_STOLEN,
                                    existingLock.getInfo().getHostname(),
                                    String.valueOf(existingLock.getInfo().getHttpPort()),
                                    existingLock.getOwner().getInstallationPath(),
                                    existingLock.getInfo().getStartupDate());
                            retResult = new CheckResult(ProblemSeverity.FATAL, description);
                            // Fires the event only when the intruding instance differs from the
                            // last one recorded: A steals twice gives one event, then B gives a
                            // second; the FATAL result is returned every time.
                            if (!Objects.equals(intruderInstanceId, existingLock.getInstanceId())) {
                                intruderInstanceId = existingLock.getInstanceId();
                                dbLockManager.fireSystemEvent(SystemEventType.WATCHDOG_DB_LOCK, description);
                            }
                        }
                    }
                    return retResult;
                });
                // The backup and recovery-model checks run only after a successful probe, and
                // never on PostgreSQL.
                if (!CheckResult.SUCCESS.equals(result1) || DBUtil.isPostgreSQL(connection)) {
                    return result1;
                }
                // A full-backup failure is reported in preference to an ordinary backup failure;
                // either message receives the SQLException found in that failure's cause chain.
                Throwable lastFullBackupException = DbMaintenanceTasks.INSTANCE.getLastFullBackupException();
                if (lastFullBackupException != null) {
                    return new CheckResult(
                            ProblemSeverity.WARNING,
                            LocalizationUtil.getMessage(
                                    RestoServerResources.WATCHDOG_DB_LAST_BACKUP_FAILED,
                                    RestoException.getCauseOfType(lastFullBackupException, SQLException.class)));
                }
                Throwable lastBackupException = DbMaintenanceTasks.INSTANCE.getLastBackupException();
                if (lastBackupException != null) {
                    return new CheckResult(
                            ProblemSeverity.WARNING,
                            LocalizationUtil.getMessage(
                                    RestoServerResources.WATCHDOG_DB_LAST_BACKUP_FAILED,
                                    RestoException.getCauseOfType(lastBackupException, SQLException.class)));
                }
                // The models are compared only while no maintenance task is running and changing
                // the recovery model is allowed; any mismatch between the database's model and the
                // configured one gives a warning.
                if (DBMaintenanceService.getDBMaintenanceCurrentTask() == DBMaintenanceTaskType.NOTHING &&
                        RestoServiceLocator.get(RestoProperties.class).isAllowChangeRecoveryModel()) {
                    String userDbName = RestoServiceLocator.get(SQLServerConnectionProperties.class).getUserDbName();
                    String databaseRecoveryModel = SqlBackupHelper.getDbRecoveryModel(connection, userDbName);
                    String configRecoveryModel = SqlBackupHelper.getPropertiesRecoveryModel();
                    if (!Objects.equals(databaseRecoveryModel, configRecoveryModel)) {
                        return new CheckResult(
                                ProblemSeverity.WARNING,
                                LocalizationUtil.getMessage(
                                        RestoServerResources.WATCHDOG_BAD_DB_RECOVERY_MODEL,
                                        databaseRecoveryModel,
                                        configRecoveryModel));
                    }
                }
                return CheckResult.SUCCESS;
            });
        } catch (Exception e) {
            // When no SQLException is in the cause chain, the message becomes empty and SQLState
            // null, which the log line prints as "null".
            SQLException sqlEx = RestoException.getCauseOfType(e, SQLException.class);

            String sqlExMessage = sqlEx == null ? "" : sqlEx.getMessage();
            String sqlState = sqlEx == null ? null : sqlEx.getSQLState();
            // Time since the last successful probe: a success at t=0 and a failure at t=25 s give
            // 25 s.
            Duration elapsed = Duration.ofNanos(System.nanoTime() - lastSuccessfulConnectNanos);
            LOG.warn(String.format("SQLException when perform check (SQLState: %s, since last success: %d s)", sqlState, elapsed.getSeconds()), e);

            final DatabaseErrorCode errorCode = HibernateUtil.decodeDatabaseError(e);

            // Only the three fatal cases add to errorSet; connection, deadlock and all other codes
            // leave it unchanged.
            switch (errorCode) {
                case DB_SCHEMA_ERROR:
                    errorSet.add(DatabaseErrorCode.DB_SCHEMA_ERROR);
                    return new CheckResult(
                        ProblemSeverity.FATAL,
                        LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DB_ERROR, LocalizationUtil.getEnumName(errorCode)) +
                            '\n' +
                            LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DBSYNC_DETAILS, sqlExMessage));
                case DB_SUSPECT:
                    errorSet.add(DatabaseErrorCode.DB_SUSPECT);
                    return new CheckResult(
                        ProblemSeverity.FATAL,
                        LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DB_SUSPECT_CANT_RESTORE));
                case DB_LOG_IS_FULL:
                    errorSet.add(DatabaseErrorCode.DB_LOG_IS_FULL);
                    return new CheckResult(
                        ProblemSeverity.FATAL,
                        LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DB_TRANSACTION_LOG_IS_FULL));
                case DB_NO_CONNECTION:
                case DB_DEADLOCK_OCCURRED:
                    // Transient failure: within 20000 ms of the last success (for example 12 s)
                    // the check still reports SUCCESS; at exactly 20 s or later it falls through
                    // to the WARNING below.
                    if (elapsed.toMillis() < 20000L) {
                        return CheckResult.SUCCESS;
                    } // иначе продолжаем выполнение default-инструкции
                default:
                    return new CheckResult(
                        ProblemSeverity.WARNING,
                        LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DBSYNC_ERROR_CODE, LocalizationUtil.getEnumName(errorCode)) +
                            '\n' +
                            LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DBSYNC_DETAILS, sqlExMessage));
            }
        }

        assert result != null;
        return result;
    }

    /**
     * Returns the live field rather than a copy, so callers see codes that later checks add.
     */
    public Set<DatabaseErrorCode> getErrorSet() {
        return errorSet;
    }
}
