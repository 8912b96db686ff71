/*
 * Exposes the user database to JMX as attributes and operations: its name, state, data file size
 * and server version, plus restart, backup and switching between single-user and multi-user mode.
 * Each call looks up SQLServerConnectionProperties through RestoServiceLocator anew, so nothing is
 * cached between calls, and the database name always comes from getUserDbName. Methods that query
 * the server open a master connection in try-with-resources, pass the user database name to a
 * helper, and close the connection before returning. Restart and backup are delegated to
 * DBMaintenanceService, and two legacy operations only throw.
 */
package resto.monitoring;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.DbVendor;
import resto.db.DbVendorVersion;
import resto.db.maintenance.DBMaintenanceService;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.db.mssql.SqlServerHelper;
import resto.db.upgrade.DatabaseInfo;

@SuppressWarnings("unused")
@ManagedResource(description = "Параметры БД")
public class DatabaseMonitor {

    /**
     * Looked up on every call, so a change to the connection properties held by the locator shows
     * up on the next JMX read.
     */
    private String getDBName() {
        return RestoServiceLocator.get(SQLServerConnectionProperties.class).getUserDbName();
    }

    @SuppressWarnings("UnusedDeclaration")
    @ManagedAttribute
    public String getDatabaseName() throws SQLException {
        return getDBName();
    }

    @SuppressWarnings("UnusedDeclaration")
    @ManagedAttribute
    public String getDatabaseState() throws SQLException {
        // The vendor check comes first, so on PostgreSQL no master connection is opened and the
        // caller gets a RestoException instead of a state.
        if (RestoServiceLocator.get(SQLServerConnectionProperties.class).getDbVendor() == DbVendor.POSTGRES) {
            throw RestoException.format("Not supported for PostgreSQL");
        }

        // Connects to the master database rather than the user one and passes the user database
        // name to DatabaseInfo; try-with-resources closes the connection even when the lookup
        // throws.
        try (Connection connection =
                     RestoServiceLocator.get(SQLServerConnectionProperties.class).createMasterConnection()) {
            return new DatabaseInfo(getDBName(), connection).getState();
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    @ManagedAttribute
    public long getDatabaseFileSize() throws SQLException {
        try (Connection connection =
                     RestoServiceLocator.get(SQLServerConnectionProperties.class).createMasterConnection()) {
            File databaseDataFile = SqlServerHelper.getDatabaseDataFile(connection, getDBName());
            // A null data file is reported as 0 bytes rather than failing; File.length also
            // returns 0 when the path does not exist on this machine.
            return databaseDataFile == null ? 0 : databaseDataFile.length();
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    @ManagedOperation
    public void restartDatabase() {
        // Delegates entirely to the static maintenance service; no connection is opened here.
        DBMaintenanceService.restartDB();
    }

    /**
     * Not supported.
     */
    @SuppressWarnings("UnusedDeclaration")
    @ManagedOperation
    public boolean restoreDatabaseWithAllowDataLoss() {
        // Kept as a JMX operation but always throws, so any caller receives a RestoException.
        throw RestoException.format("Not supported since 4.2");
    }

    @SuppressWarnings("UnusedDeclaration")
    @ManagedOperation
    public void makeBackupNow() {
        DBMaintenanceService.manualBackupNow();
    }

    @SuppressWarnings("UnusedDeclaration")
    @ManagedAttribute
    public String getSqlServerVersion() {
        String vendorVersion = DbVendorVersion.getSafe();
        // getSafe may yield null, which is turned into an empty string so this attribute is never
        // null.
        return vendorVersion == null ? "" : vendorVersion;
    }

    /**
     * Более не поддерживается.
     */
    @SuppressWarnings("UnusedDeclaration")
    @ManagedOperation
    public boolean isMultiUserMode() throws SQLException {
        // Reading the mode always throws; the mode can still be changed through setSingleUserMode
        // and setMultiUserMode.
        throw RestoException.format("Not supported since 4.0");
    }

    @SuppressWarnings("UnusedDeclaration")
    @ManagedOperation
    @ManagedOperationParameters({
            @ManagedOperationParameter(
                    name = "rollbackImmediate",
                    description = "Откатывать ли транзакции других пользователей")
    })
    public void setSingleUserMode(boolean rollbackImmediate) throws SQLException {
        // rollbackImmediate is passed unchanged to SqlServerHelper with the user database name;
        // the connection is closed after the switch whether or not it succeeds.
        try (Connection connection =
                     RestoServiceLocator.get(SQLServerConnectionProperties.class).createMasterConnection()) {
            SqlServerHelper.setSingleUserMode(connection, getDBName(), rollbackImmediate);
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    @ManagedOperation
    public void setMultiUserMode() throws SQLException {
        // Reverses setSingleUserMode through the same master-connection pattern.
        try (Connection connection =
                     RestoServiceLocator.get(SQLServerConnectionProperties.class).createMasterConnection()) {
            SqlServerHelper.setMultiUserMode(connection, getDBName());
        }
    }
}
