/*
 * Builds a real test database holding two sessions and checks how IncentiveProgramService gathers
 * and clears their data. Each session gets three item sales, two order payments and one payment
 * tied to the program. That payment is an INCENTIVE_PAYMENT for the first session and a
 * TARIFF_PERCENT for the second, and only the first session also gets a discount. The DAOs the
 * test relies on are registered in RestoServiceLocator before the service is built. Close events
 * are made in memory by parsing XML and are never saved; they carry the session ids the service
 * looks up.
 */
package resto.incentive.service;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.ChartOfAccounts;
import resto.back.accounting.OrderDiscountTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.DbTransactionsDao;
import resto.back.employees.IncentivePayment;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.sales.dao.ItemSaleEventsDao;
import resto.back.sales.dao.LoadedOrderPaymentEvents;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.DbEntityManager;
import resto.db.Guid;
import resto.db.TestDbEntityManager;
import resto.db.XMLConverter;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TestDatabase;
import resto.front.CafeSetup;
import resto.front.InitialData;
import resto.front.User;
import resto.front.delivery.dao.DeliveryDao;
import resto.incentive.IncentiveProgram;

import static org.junit.jupiter.api.Assertions.assertEquals;

class IncentiveProgramServiceTest {
    /**
     * The database is created inside the test and dropped once, after every test of the class has
     * run.
     */
    @AfterAll
    static void dropDatabase() throws Exception {
        TestDatabase.drop();
    }

    @Test
    void sessionDataIsCollectedInOrderAndPaymentsAreCleanedUpPerSession() throws Exception {
        TestDatabase.create();
        DbEntityManager em = TestDbEntityManager.start();
        InitialData.createIfDatabaseEmpty(em);
        RestoServiceLocator.register(LoadedIncentiveData.class, new LoadedIncentiveData(em));
        RestoServiceLocator.register(DeliveryDao.class, new DeliveryDao());
        RestoServiceLocator.register(ItemSaleEventsDao.class, new ItemSaleEventsDao(em));
        RestoServiceLocator.register(LoadedOrderPaymentEvents.class, new LoadedOrderPaymentEvents(em));
        DbTransactionsDao dao = new DbTransactionsDao(em);
        IncentiveProgramService service = new IncentiveProgramService(em, RestoServiceLocator.get(RestoExecutor.class), dao);
        CafeSetup cafe = em.getSingleton(CafeSetup.class);
        ChartOfAccounts accounts = cafe.getAccounts();
        User waiter = cafe.getAdministrator();
        IncentiveProgram program = new IncentiveProgram(Guid.next(), "Sales bonus", false, true);
        Guid s1 = Guid.next();
        Guid s2 = Guid.next();
        em.runTransacted(() -> {
            program.save();
            for (Guid session : List.of(s1, s2)) {
                // Three rounds per session give three item sales. The payment branch runs for i =
                // 0 and 1 only, which gives two payments, each with a fresh order id.
                for (int i = 0; i < 3; i++) {
                    event(ItemSaleEvent.class, session, "").save();
                    if (i < 2) {
                        event(OrderPaymentEvent.class, session, "<orderId>" + Guid.next() + "</orderId>").save();
                    }
                }
                // The session supplier ties the payment to its session. The ternary makes s1's
                // payment an INCENTIVE_PAYMENT and s2's a TARIFF_PERCENT, which lets the cleanup
                // checks tell the two sessions apart.
                new IncentivePayment(new Date(), session == s1 ? TransactionType.INCENTIVE_PAYMENT : TransactionType.TARIFF_PERCENT,
                        accounts.getCostOfGoodsSold(), accounts.getCashAssets(), BigDecimal.TEN, waiter, () -> session, program).save();
            }
            // The discount goes on s1 only, so after cleanup s1 should keep exactly this DISCOUNT.
            new OrderDiscountTransaction(new Date(), BigDecimal.ONE, () -> s1, accounts.getRevenuesAccount()).save();
        });
        CloseSessionEvent c1 = close(s1);
        CloseSessionEvent c2 = close(s2);

        // With no programs the result is empty, even though c1 has data.
        assertEquals(Map.of(), service.collectData(List.of(c1), List.of(), true));
        // Reading from the database and not reading from it must give the same result.
        for (boolean fromDb : new boolean[]{true, false}) {
            Map<CloseSessionEvent, SessionData> data = service.collectData(List.of(c2, c1), List.of(program), fromDb);
            // Keys come back in the order of the close events passed in, c2 then c1, not in the
            // order the sessions were created.
            assertEquals(List.of(c2, c1), List.copyOf(data.keySet()));
            SessionData second = data.get(c1);
            // For c1 the expected counts are the two order payments, the three item sales and no
            // deliveries, since none were made.
            assertEquals(List.of(2, 3, 0), List.of(second.getPayments().size(), second.getItemSales().size(), second.getDeliveries().size()));
        }

        // Only the INCENTIVE_PAYMENT of s1 counts as a program payment; the discount does not.
        assertEquals(1, service.findProgramPayments(List.of(c1), List.of(program)).size());
        service.cleanupPayments(List.of(c1));
        // Cleanup for c1 removes its program payment but keeps the discount. It leaves s2, which
        // was not passed in, untouched.
        assertEquals(List.of(TransactionType.DISCOUNT), types(dao, s1));
        assertEquals(List.of(TransactionType.TARIFF_PERCENT), types(dao, s2));
        assertEquals(0, service.findProgramPayments(List.of(c1), List.of(program)).size());
    }

    private static <T> T event(Class<T> cls, Guid session, String more) {
        // The date is serialized with XMLConverter, and the regex strips every tag from that
        // output, so only its text goes into the date element. The extra XML in more is appended
        // just before the closing root tag.
        return XMLConverter.INSTANCE.fromXmlString(cls, "<r><id>" + Guid.next() + "</id><date>"
                + XMLConverter.INSTANCE.getXml(Date.class, new Date()).replaceAll("<[^>]+>", "") + "</date><sessionId>" + session + "</sessionId>" + more + "</r>");
    }

    private static CloseSessionEvent close(Guid session) {
        return event(CloseSessionEvent.class, session, "");
    }

    private static List<TransactionType> types(DbTransactionsDao dao, Guid session) {
        // Runs the lookup in a read-only Hibernate session and keeps the order the DAO returns.
        Collection<? extends AccountingTransaction> transactions = HibernateSession.execReadonly(() -> dao.getBySessionIds(List.of(session)));
        return transactions.stream().map(AccountingTransaction::getType).collect(Collectors.toList());
    }
}
