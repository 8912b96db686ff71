package resto.db.mssql;

import java.io.File;
import java.sql.Connection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.core.SystemEnvironment;
import resto.db.DBUtil;
import resto.db.DbVendor;
import resto.db.EntityManager;
import resto.db.QueryBuilder;
import resto.db.datasource.RestoDataSource;
import resto.db.maintenance.BackupMode;
import resto.db.maintenance.BackupSettings;
import resto.db.maintenance.backup.DatabaseBackupType;
import resto.db.maintenance.backup.MultiPartDatabaseBackup;
import resto.front.CafeSetup;
import resto.utils.log4j.RestoLogger;

/**
 * Backups and recovery models of the user database (SQL Server). All backups go to one multi-part
 * file, {@code <db>.backup.bak} in dbdata-path (else the server home), a path on the database host.
 */
public final class SqlBackupHelper {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static MultiPartDatabaseBackup databaseBackup;

    private SqlBackupHelper() {
    }

    /** Automatic backups are the server's own on SQL Server only; PostgreSQL is backed up by its own tools. */
    public static boolean isEnableAutobackups() {
        return SqlServerHelper.getDbVendor() == DbVendor.MSSQL;
    }

    /** CafeSetup's settings. */
    @Nullable
    public static BackupSettings getBackupSettings() {
        return RestoServiceLocator.get(EntityManager.class).getSingleton(CafeSetup.class).getBackupSettings();
    }

    /**
     * Backs the user database up into the backup file.
     *
     * @param settings the schedule's settings; null for a manual backup
     */
    public static void backup(@NotNull Connection connection, @NotNull BackupMode mode, @NotNull DatabaseBackupType type,
                              @Nullable BackupSettings settings) {
        SqlServerHelper.assertSqlServer(connection);
        LOG.info.format("%s backup %s of the database", mode, type);
        getDatabaseBackup().backup(mode, type, RestoServiceLocator.get(SQLServerConnectionProperties.class).getUserDbName(), connection);
    }

    /** The scheduled full backup, after an index rebuild if asked. */
    public static void fullAutoBackup(boolean isRebuildIndexes) throws Exception {
        if (isRebuildIndexes) {
            SqlServerHelper.performRebuildIndexes(0, 0, 0);
        }
        try (Connection connection = RestoServiceLocator.get(SQLServerConnectionProperties.class).createMasterConnection()) {
            backup(connection, BackupMode.AUTOMATIC, DatabaseBackupType.DATABASE, getBackupSettings());
        }
    }

    /** Shrinks the log file of the user database; in the simple recovery model if asked (the model is put back after). */
    public static void shrinkLog(boolean runInSimpleRecoveryModel) {
        String databaseName = RestoServiceLocator.get(SQLServerConnectionProperties.class).getUserDbName();
        DBUtil.runInAutoCommitModeUnchecked(RestoDataSource.USER_CONNECTION, connection -> {
            SqlServerHelper.assertSqlServer(connection);
            Runnable shrink = () -> {
                String logFile = new QueryBuilder("SELECT name FROM sys.database_files WHERE type = 1").uniqueResult(connection, null);
                DBUtil.execute(connection, String.format("DBCC SHRINKFILE (%s)", SqlServerHelper.quote(logFile)));
            };
            if (runInSimpleRecoveryModel) {
                runInRecoveryModel(connection, databaseName, "SIMPLE", shrink);
            } else {
                shrink.run();
            }
        });
    }

    @Nullable
    public static String getDbRecoveryModel(@NotNull Connection connection, @NotNull String databaseName) {
        SqlServerHelper.assertSqlServer(connection);
        return new QueryBuilder("SELECT recovery_model_desc FROM sys.databases WHERE name = ?", databaseName)
                .uniqueResult(connection, null);
    }

    public static void setRecoveryModel(@NotNull Connection connection, @NotNull String databaseName, @NotNull String model) {
        SqlServerHelper.assertSqlServer(connection);
        if (!model.matches("FULL|SIMPLE|BULK_LOGGED")) {
            throw RestoException.format("Unknown recovery model: %s", model);
        }
        LOG.info.format("Setting recovery model of %s to %s", databaseName, model);
        DBUtil.execute(connection, String.format("ALTER DATABASE %s SET RECOVERY %s", SqlServerHelper.quote(databaseName), model));
    }

    /** The recovery model the settings ask for (database-recovery-model). */
    @NotNull
    public static String getPropertiesRecoveryModel() {
        return RestoServiceLocator.get(RestoProperties.class).getDatabaseRecoveryModel();
    }

    /** Runs the work with minimal logging of bulk operations, then puts the previous model back. */
    public static void runInBulkLoggedRecoveryModel(@NotNull Connection connection, @NotNull String databaseName,
                                                    @NotNull Runnable work) {
        runInRecoveryModel(connection, databaseName, "BULK_LOGGED", work);
    }

    private static void runInRecoveryModel(@NotNull Connection connection, @NotNull String databaseName,
                                           @NotNull String model, @NotNull Runnable work) {
        String previous = getDbRecoveryModel(connection, databaseName);
        setRecoveryModel(connection, databaseName, model);
        try {
            work.run();
        } finally {
            if (previous != null) {
                setRecoveryModel(connection, databaseName, previous);
            }
        }
    }

    @NotNull
    private static synchronized MultiPartDatabaseBackup getDatabaseBackup() {
        if (databaseBackup == null) {
            String dir = RestoServiceLocator.get(RestoProperties.class).getDbdataPath();
            File directory = dir != null ? new File(dir) : RestoServiceLocator.get(SystemEnvironment.class).getRestoServerHome();
            databaseBackup = new MultiPartDatabaseBackup(new File(directory,
                    RestoServiceLocator.get(SQLServerConnectionProperties.class).getUserDbName() + ".backup.bak"));
        }
        return databaseBackup;
    }
}
