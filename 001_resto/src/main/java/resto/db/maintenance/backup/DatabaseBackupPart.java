/*
 * Builds and runs SQL Server BACKUP and RESTORE statements for one snapshot held in the backup
 * file of its owning MultiPartDatabaseBackup. Each part keeps its database name, type, mode,
 * options, date and backup name. backup turns these into a statement, executes it and fires a
 * backup event on either success or failure. restore takes its FILE position from where this part
 * sits in the owner's list of parts, so this exact instance must be in that list.
 */
package resto.db.maintenance.backup;

import com.google.common.base.Joiner;

import java.sql.Connection;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.QueryBuilder;
import resto.db.maintenance.BackupMode;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.event.BackEvents;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Lowest-level part of database backup, incapsulating a single backup snapshot (full backup, differential backup or
 * log backup).
 */
public class DatabaseBackupPart {

    static private final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Joiner writes each constant by its enum name, so these names go into the WITH clause as the
     * literal SQL keywords.
     */
    public static enum BackupRestoreOption {

        RECOVERY,
        NORECOVERY,
        REPLACE

    }

    private final MultiPartDatabaseBackup databaseBackup;

    /**
     * Field initializers run in order, so date and databaseName are set before backupName reads
     * them. Later setter calls do not update backupName.
     */
    private Date date = new Date();

    /**
     * Looked up once when the part is built. MultiPartDatabaseBackup.backup then replaces it
     * through setDatabaseName.
     */
    private String databaseName = RestoServiceLocator.get(SQLServerConnectionProperties.class).getUserDbName();

    private String backupName = String.format("%s %s", databaseName, DateUtils.DATETIME_ISO_FORMAT.format(date));

    private DatabaseBackupType type = DatabaseBackupType.DATABASE;

    private BackupMode backupMode = BackupMode.AUTOMATIC;

    private Set<BackupRestoreOption> backupOptions = EnumSet.noneOf(BackupRestoreOption.class);

    public DatabaseBackupPart(MultiPartDatabaseBackup databaseBackup) {
        this.databaseBackup = databaseBackup;
    }

    /**
     * Creates a backup into the given file and using the connection.
     *
     * @param connection The connection, should be not null.
     */
    public void backup(Connection connection) {
        try {

            // Single quotes are doubled inside each N'...' literal, so a path such as
            // C:\O'Brien\db.bak is written as C:\O''Brien\db.bak. The database name is
            // bracket-quoted by getQuotedDatabaseName.
            String statement = "BACKUP " + this.type.getType() + ' ' + getQuotedDatabaseName()
                        + " TO DISK=N'" + StringUtils.replace(this.databaseBackup.getBackupFile().getCanonicalPath(), "'", "''") + "' "
                        + " WITH NAME = N'" + StringUtils.replace(this.backupName, "'", "''") + '\'';

            // Options are appended in a fixed order: first the type's own options, then this
            // part's option set, then COPY_ONLY for manual mode.
            if (!StringUtils.isEmpty(type.getBackupOptions())) {
                statement += ", " + type.getBackupOptions();
            }

            if (!this.backupOptions.isEmpty()) {
                statement += ", " + Joiner.on(", ").join(this.backupOptions);
            }

            //Copy only backup should not affect the full backup set
            if (this.backupMode == BackupMode.MANUAL) {
                statement += ", COPY_ONLY";
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("Executing DB backup statement: " + statement);
            }

            new QueryBuilder(statement).execute(connection);
            LOG.debug("Backup statement done.");
        } catch (Throwable e) {
            // The event carries the exception before it is rethrown. The plain event below is
            // reached only when no exception occurred.
            BackEvents.fireDbBackupEventOccurs(this.type, e);
            throw RestoException.rethrow(e);
        }

        BackEvents.fireDbBackupEventOccurs(this.type);
    }

    /**
     * Restores the db using the specified options.
     */
    public void restore(Set<BackupRestoreOption> options, Connection connection) {
        String statement = null;
        try {
            statement = "RESTORE " + this.type.getType() + ' ' + getQuotedDatabaseName()
                    + " FROM DISK=N'" + StringUtils.replace(this.databaseBackup.getBackupFile().getCanonicalPath(), "'", "''") + "' ";

            // The FILE number is this part's 1-based position in the backup file. If this instance
            // is not in the owner's list, indexOf gives -1 and FILE=0 is produced.
            statement += " WITH FILE=" + getNumber(connection);

            if ((options != null) && !options.isEmpty()) {
                statement += ", " + Joiner.on(", ").join(options);
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("Executing DB restore statement: " + statement);
            }

            new QueryBuilder(statement).execute(connection);
            LOG.debug("Restore statement done.");
        } catch (Throwable e) {
            // statement is still null here when the failure happens before its first assignment,
            // for example in getCanonicalPath.
            throw RestoException.wrap(e).format("Unable to restore database: %s", statement);
        }
    }

    /**
     * The owner's list does not hold equal copies, and equals is not overridden here, so the list
     * is matched by identity. Example: the third part read from the header gives 3.
     */
    public int getNumber(Connection connection) {
        return this.databaseBackup.getBackupParts(connection).indexOf(this) + 1;
    }

    public int getNumber() {
        // Passes a null connection, so an uncached list is read through the current Hibernate
        // session's connection.
        return this.databaseBackup.getBackupParts(null).indexOf(this) + 1;
    }

    /**
     * Returns the date object.
     */
    public Date getDate() {
        return this.date;
    }

    /**
     * Sets a copy of the given date as date backing field.
     *
     * @param date The date.
     */
    public void setDate(Date date) {
        // getDate returns this stored copy itself, not a further copy.
        this.date = DateUtils.copyDate(date);
    }

    /**
     * Returns the backup name.
     */
    public String getBackupName() {
        return this.backupName;
    }

    /**
     * Sets the backup name.
     *
     * @param backupName The backup name.
     */
    public void setBackupName(String backupName) {
        this.backupName = backupName;
    }

    public String getDatabaseName() {
        return this.databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public DatabaseBackupType getType() {
        return this.type;
    }

    public void setType(DatabaseBackupType type) {
        this.type = type;
    }

    public BackupMode getBackupMode() {
        return this.backupMode;
    }

    public void setBackupMode(BackupMode backupMode) {
        this.backupMode = backupMode;
    }

    public Set<BackupRestoreOption> getBackupOptions() {
        return this.backupOptions;
    }

    public void setBackupOptions(Set<BackupRestoreOption> backupOptions) {
        this.backupOptions = backupOptions;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // getNumber may query the database if the owner's list is not cached, so toString can fail
        // or cause I/O.
        sb.append('#').append(getNumber()).append(": ");
        sb.append(getQuotedDatabaseName()).append('[');
        sb.append(getType()).append(';');
        sb.append(DateUtils.DATETIME_FORMAT_WITH_SECONDS.format(getDate())).append(';');
        sb.append('{').append(Joiner.on(", ").join(getBackupOptions())).append("};");
        sb.append(getBackupName()).append(']');
        return sb.toString();
    }

    public String getQuotedDatabaseName() {
        // Closing brackets are doubled inside the brackets, so a]b becomes [a]]b].
        return String.format("[%s]", StringUtils.replace(getDatabaseName(), "]", "]]"));
    }
}
