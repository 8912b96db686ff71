package resto.front;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.Corporation;
import resto.chain.corporation.DateFormatSettings;
import resto.chain.corporation.Department;
import resto.customization.EditionManager;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.hibernate.HibernateSession;
import resto.front.currency.Currency;
import resto.localization.generated.RestoDbSetupResources;
import resto.replication.ServerInstance;
import resto.utils.log4j.RestoLogger;
import resto.utils.time.WeekDays;

/** The data a new database starts with. */
public final class InitialData {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private InitialData() {
    }

    /**
     * On a fresh database (no row in table {@code entity}, as the upgrade path judges it) creates
     * the {@link CafeSetup} and with it the chart of accounts, the administrator's role, the system,
     * administrator and service users and the other settings, then the corporation and, on a
     * restaurant server, its department, which activates the server node; all in one transaction. Call it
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
            new Corporation(Guid.next(), RestoDbSetupResources.DBSetup_corporation, new Currency(),
                    new DateFormatSettings(WeekDays.MONDAY, 4));
            if (!EditionManager.INSTANCE.current().isChain()) {
                Department department = new Department(Guid.next(), RestoDbSetupResources.DBSetup_department);
                department.save();
                entityManager.getOrCreateSingleton(ServerInstance.class, () -> new ServerInstance(Guid.next()))
                        .setDepartment(department);
            }
            return true;
        });
    }
}
