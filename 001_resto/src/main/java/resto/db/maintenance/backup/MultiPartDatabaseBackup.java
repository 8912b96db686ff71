package resto.db.maintenance.backup;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import resto.DisplayableException;
import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.DbVendor;
import resto.db.hibernate.HibernateSession;
import resto.db.maintenance.BackupMode;
import resto.db.maintenance.DatabaseErrorCode;
import resto.db.maintenance.DatabaseRestoreOptions;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.db.mssql.SqlServerHelper;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.log4j.RestoLogger;

/**
 * Database backup, consisting of one or more snapshots parts.
 */
public class MultiPartDatabaseBackup {

    static private final RestoLogger LOG = RestoLogger.getLogger();

    private final File backupFile;

    /**
     * Null means the header has not been read. backup() resets it so that newly written parts are
     * picked up on the next read.
     */
    private List<DatabaseBackupPart> backupParts = null;

    public MultiPartDatabaseBackup(File backupFile) {
        this.backupFile = backupFile;
    }

    /**
     * Creates a backup into the given file using the given connection, and adds the snapshot to the list of data
     * snapshots.
     *
     * @param backupType The type of the data snapshot.
     * @param databaseName The name of the database to backup.
     * @param c The connection.
     */
    public void backup(DatabaseBackupType backupType, String databaseName, Connection c) {
        backup(BackupMode.AUTOMATIC, backupType, databaseName, c);
    }

    /**
     * Creates a backup into the given file using the given connection, and adds the snapshot to the list of data
     * snapshots.
     *
     * @param backupType The type of the data snapshot.
     * @param backupMode The mode of the data snapshot, either manual or automatic.
     * @param databaseName The name of the database to backup.
     * @param c The connection.
     */
    public synchronized void backup(BackupMode backupMode, DatabaseBackupType backupType, String databaseName, Connection c) {
        //invalidate parts list (since we are going to add new ones)
        backupParts = null;

        // This part is not added to backupParts. The list is rebuilt from the file header on the
        // next read, so the new part only gets a number then.
        DatabaseBackupPart databaseBackupPart = new DatabaseBackupPart(this);
        databaseBackupPart.setBackupMode(backupMode);
        databaseBackupPart.setType(backupType);
        databaseBackupPart.setDatabaseName(databaseName);

        databaseBackupPart.backup(c);
    }

    /**
     * Restores the database into the last possible data state using the specified restore options. Takes
     * the list of db snapshots, takes the last full backup, and applies the corresponding differential and log
     * snapshots using the options passed by the caller.
     */
    public synchronized void restore(String databaseName, DatabaseRestoreOptions restoreOptions, Connection connection) {

        // On other vendors restore does nothing and reports no error.
        if(SqlServerHelper.getDbVendor() != DbVendor.MSSQL) {
            return;
        }

        boolean tailLogSuccess = false;
        try {
            // A tail log backup of the configured user database is taken first. It also clears the
            // cached list, so the loop below sees this new part. On success, REPLACE is never
            // used.
            this.backup(DatabaseBackupType.LOG_TAIL,
                    RestoServiceLocator.get(SQLServerConnectionProperties.class).getUserDbName(),
                    connection);
            tailLogSuccess = true;
        } catch (Exception e) {
            LOG.error.format(e, "Tail log backup failed");
            // Unless restoring without tail logs is allowed, restore stops here, before any part
            // has been restored.
            if (!restoreOptions.isAllowRestoreWithoutTailLogs()) {
                throw DisplayableException.build(e, DatabaseErrorCode.DB_ERROR, null, RestoServerErrors.FailedToBackUpTailLog);
            }
        }

        DatabaseBackupPart fullBackup = null;
        DatabaseBackupPart diffBackup = null;
        List<DatabaseBackupPart> logBackups = new ArrayList<>();

        // Parts are read in the file's header order. Each full backup restarts the chain, so
        // restore begins from the last full backup of that database.
        for (DatabaseBackupPart backupPart : getBackupParts(connection)) {
            // A file can hold parts of several databases. Parts are matched by name, ignoring
            // case.
            if (!databaseName.equalsIgnoreCase(backupPart.getDatabaseName())) {
                continue;
            }

            // UNSUPPORTED parts match no case and are skipped.
            switch (backupPart.getType()) {
                case DATABASE:
                    fullBackup = backupPart; //take the last full backup
                    diffBackup = null; //clear diff backup for corresponding full backup
                    logBackups.clear(); //clear all log backups for the selected start full backup
                    break;
                case DATABASE_DIFFERENTIAL:
                    // With differentials disabled, they are ignored and every log after the full
                    // backup is applied.
                    if (restoreOptions.isUseDifferentialBackup()) {
                        //take the last diff backup
                        diffBackup = backupPart;
                        logBackups.clear(); //clear all log backups for the selected start diff backup
                    }
                    break;
                case LOG:
                case LOG_TAIL:
                    logBackups.add(backupPart);
                    break;
            }
        }

        // If no full backup is found, nothing is restored and no error is raised.
        if (fullBackup != null) {
            //The chain of parts, that should be applied to the database
            List<DatabaseBackupPart> restoreQueue = new ArrayList<>();
            restoreQueue.add(fullBackup);
            if (diffBackup != null) {
                restoreQueue.add(diffBackup);
            }
            restoreQueue.addAll(logBackups);

            DatabaseBackupPart lastSuccesfullyRestoredPart = null;

            Iterator<DatabaseBackupPart> iterator = restoreQueue.iterator();
            while (iterator.hasNext()) {
                DatabaseBackupPart backupPart = iterator.next();

                // Only the last queued part gets RECOVERY. For example, full, diff, log, log gives
                // NORECOVERY three times, then RECOVERY.
                Set<DatabaseBackupPart.BackupRestoreOption> options = createOptions(backupPart, tailLogSuccess, !iterator.hasNext());
                try {
                    backupPart.restore(options, connection);
                    lastSuccesfullyRestoredPart = backupPart;
                } catch (Exception e) {
                    if (lastSuccesfullyRestoredPart != null) {
                        LOG.error.format(e, "Failed to restore the data from backup: %s", backupPart);
                        // The last good part is restored again with RECOVERY so the database comes
                        // online in that state. If that part is the full backup, REPLACE is added
                        // as well. An exception from this second restore propagates instead of the
                        // message below.
                        options = createOptions(lastSuccesfullyRestoredPart, false, true);
                        lastSuccesfullyRestoredPart.restore(options, connection);
                        throw new RestoException(LocalizationUtil.getMessage(RestoServerErrors.DatabaseWasNotFullyRestored)
                                + lastSuccesfullyRestoredPart, e);
                    } else {
                        // A failure on the first part leaves nothing to fall back to.
                        throw RestoException.rethrow(e);
                    }
                }
            }

        }
    }

    /**
     * Creates the restore options for the currently restored backup part.
     */
    private Set<DatabaseBackupPart.BackupRestoreOption> createOptions(DatabaseBackupPart backupPart,
                                                                      boolean tailLogSuccess, boolean lastBackup) {
        Set<DatabaseBackupPart.BackupRestoreOption> options = new HashSet<>();
        //apply recovery only to the last backup
        options.add(lastBackup ? DatabaseBackupPart.BackupRestoreOption.RECOVERY : DatabaseBackupPart.BackupRestoreOption.NORECOVERY);
        // REPLACE is used only on a full backup, and only when no tail log backup was taken.
        if (!tailLogSuccess && backupPart.getType() == DatabaseBackupType.DATABASE) {
            //Recreate db only if the tail log backup was not succeeded
            options.add(DatabaseBackupPart.BackupRestoreOption.REPLACE);
        }
        return options;
    }

    /**
     * Returns the data snapshots list. The list is cached, however the internal list is invalidated by backup and
     * restore methods.
     *
     * @return a list of data snapshots.
     */
    public synchronized List<DatabaseBackupPart> getBackupParts() {
        // Returns an immutable empty list, which callers cannot add to.
        if (SqlServerHelper.getDbVendor() != DbVendor.MSSQL) {
            LOG.warn.format("Unable to get backup parts. This operation supported only on MSSQL");
            return Collections.emptyList();
        }

        if (backupParts == null) {
            try {
                Connection connection;

                // An open session's connection is borrowed. A master connection is created only
                // when no session is open, and only that one is closed.
                if (HibernateSession.isOpened()) {
                    connection = HibernateSession.getJDBCConnection();
                }
                else {
                    connection = RestoServiceLocator.get(SQLServerConnectionProperties.class).createMasterConnection();
                }

                try {
                    // Filling the cache happens inside this call, so the value returned equals
                    // backupParts.
                    return getBackupParts(connection);
                } finally {
                    //if there is an opened session, then we use its connection and should not close it
                    if (!HibernateSession.isOpened()) {
                        DBUtil.close(connection);
                    }
                }
            } catch (Exception e) {
                throw RestoException.rethrow(e);
            }
        }
        return backupParts;
    }

    /**
     * Returns the data snapshots list. The list is cached, however the internal list is invalidated by backup and
     * restore methods.
     *
     * @param connection the connection.
     * @return a list of data snapshots.
     */
    public synchronized List<DatabaseBackupPart> getBackupParts(Connection connection) {
        // The cached list is returned without checking the file again until backup() resets it. It
        // is shared, so callers see later changes to it.
        if (backupParts == null) {
            try {
                if(connection == null) {
                    connection = HibernateSession.getJDBCConnection();
                }
                backupParts = new ArrayList<>();
                String headerStatement = "RESTORE HEADERONLY FROM DISK=N'"
                        + StringUtils.replace(this.backupFile.getCanonicalPath(), "'", "''") + "'";
                DBUtil.executeQuery(connection, headerStatement, resultSet -> {
                    try {
                        while (resultSet.next()) {
                            DatabaseBackupPart backupPart = new DatabaseBackupPart(MultiPartDatabaseBackup.this);
                            backupPart.setBackupName(resultSet.getString("BackupName"));
                            backupPart.setDatabaseName(resultSet.getString("DatabaseName"));
                            backupPart.setDate(resultSet.getTimestamp("BackupFinishDate"));
                            backupPart.setType(decodeBackupType(resultSet.getInt("BackupType"),
                                    resultSet.getBoolean("IsForceOffline")));
                            backupParts.add(backupPart);
                        }
                    } catch (SQLException e) {
                        throw RestoException.rethrow(e);
                    }
                });
            } catch (Throwable e) {
                backupParts = null;
                throw RestoException.rethrow(e);
            }
        }
        return backupParts;
    }

    /**
     * Detects the backup type by resultset column.
     *
     * @param backupType Backup type code.
     * @return the intepreted backup type value, or Unsupported if the database backup type is not supported by this
     * application.
     */
    private static DatabaseBackupType decodeBackupType(int backupType, boolean isForcedOffline) {
        // The codes are the RESTORE HEADERONLY BackupType values. Any other code becomes
        // UNSUPPORTED, which restore skips.
        switch (backupType) {
            case 1:
                return DatabaseBackupType.DATABASE; //full
            case 5:
                return DatabaseBackupType.DATABASE_DIFFERENTIAL; //differential
            case 2:
                // A log backup flagged IsForceOffline is treated as a tail log.
                return isForcedOffline ? DatabaseBackupType.LOG_TAIL : DatabaseBackupType.LOG; //log
            default:
                return DatabaseBackupType.UNSUPPORTED;
        }
    }

    public File getBackupFile() {
        return backupFile;
    }
}
