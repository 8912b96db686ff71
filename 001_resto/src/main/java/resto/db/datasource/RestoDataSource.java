package resto.db.datasource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;

/**
 * Where new JDBC connections to the server's database come from. Every connection is a fresh one
 * that the caller closes; the monitoring connection is kept apart from the ones that serve work, so
 * that health checks and the global lock never wait behind it.
 */
public enum RestoDataSource {
    /** Connections that serve requests, upgrades and Hibernate sessions. */
    USER_CONNECTION,
    /** Connections of the watchdog, the database lock and monitoring. */
    MONITORING_CONNECTION;

    /** Opens a new connection to the configured user database (db-user-connection-url, db-user, db-password). */
    @NotNull
    public Connection create() throws SQLException {
        RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        return DriverManager.getConnection(properties.getDbUserConnectionUrl(), properties.getDbUser(),
                properties.getDbPassword());
    }
}
