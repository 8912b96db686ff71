package resto.db;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.hibernate.HibernateSession;
import resto.utils.log4j.RestoLogger;

/**
 * The database server's own version text (SQL Server: {@code @@VERSION}, which names the edition;
 * PostgreSQL: {@code version()}).
 */
public final class DbVendorVersion {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private DbVendorVersion() {
    }

    /** Read through the thread's Hibernate session. */
    @NotNull
    public static String get() {
        java.sql.Connection connection = HibernateSession.getJDBCConnection();
        List<Object[]> rows = DBUtil.executeQuery(connection,
                DBUtil.isPostgreSQL(connection) ? "SELECT version()" : "SELECT @@VERSION");
        return String.valueOf(rows.get(0)[0]);
    }

    /** As {@link #get()} in a session of its own if needed; null (and a warning) when it cannot be read. */
    @Nullable
    public static String getSafe() {
        try {
            return HibernateSession.execReadonly(DbVendorVersion::get);
        } catch (RuntimeException e) {
            LOG.warn.format(e, "Cannot read database server version");
            return null;
        }
    }
}
