package resto.front;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.hibernate.HibernateSession;
import resto.utils.log4j.RestoLogger;

/** The data a new database starts with. */
public final class InitialData {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private InitialData() {
    }

    /**
     * On a fresh database (no row in table {@code entity}, as the upgrade path judges it) creates
     * the {@link CafeSetup} and with it the chart of accounts, the administrator's role, the system,
     * administrator and service users and the other settings, all in one transaction. Call it
     * before the start stores any other entity.
     *
     * @return whether the data was created
     */
    public static boolean createIfDatabaseEmpty(@NotNull EntityManager entityManager) {
        return entityManager.callTransacted(() -> {
            Number rows = new QueryBuilder("SELECT COUNT(*) FROM entity").uniqueResult(HibernateSession.getJDBCConnection(), 0L);
            if (rows.longValue() != 0) {
                return false;
            }
            LOG.info("The database is empty: creating the initial data");
            new CafeSetup(Guid.next(), false);
            return true;
        });
    }
}
