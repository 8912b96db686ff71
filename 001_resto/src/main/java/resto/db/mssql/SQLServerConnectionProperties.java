package resto.db.mssql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.RestoProperties;
import resto.db.DbVendor;

/**
 * The connection settings of the configured database server: the user database and the server's
 * maintenance ("master") database, used to create, attach, back up and inspect the user database.
 * On PostgreSQL the maintenance database is {@code postgres}.
 */
public class SQLServerConnectionProperties {
    @NotNull
    private final RestoProperties properties;

    public SQLServerConnectionProperties(@NotNull RestoProperties properties) {
        this.properties = properties;
    }

    @NotNull
    public DbVendor getDbVendor() {
        return properties.getDbVendor();
    }

    @NotNull
    public String getUserConnectionUrl() {
        return properties.getDbUserConnectionUrl();
    }

    @NotNull
    public String getUserDbName() {
        return getDbVendor().getDbName(getUserConnectionUrl());
    }

    /** The user database's url with the maintenance database in its place. */
    @NotNull
    private String getMasterConnectionUrl() {
        String url = getUserConnectionUrl();
        switch (getDbVendor()) {
            case POSTGRES:
                return url.replaceFirst("^(jdbc:postgresql://[^/]*/)[^?;]+", "$1postgres");
            case MSSQL:
                return url.replaceFirst("(?i)(;\\s*databaseName\\s*=\\s*)[^;]+", "$1master");
            default:
                throw RestoException.format("DbVendor not supported: %s", getDbVendor());
        }
    }

    /** A new connection to the maintenance database, in autocommit mode; the caller closes it. */
    @NotNull
    public Connection createMasterConnection() throws SQLException {
        return DriverManager.getConnection(getMasterConnectionUrl(), properties.getDbUser(), properties.getDbPassword());
    }
}
