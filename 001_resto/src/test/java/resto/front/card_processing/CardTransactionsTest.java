/*
 * Persists card transactions of each processing system in a test database and checks that each one
 * reloads as its own subclass when looked up by the common CardTransaction type. It then checks
 * that a Plastek completion written through one entity manager is read back by another. A second
 * test checks that the bonus event lookups leave out cancelled events only when asked to. The
 * database is created once before all tests and dropped after them, so both tests share it.
 */
package resto.front.card_processing;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.db.DbEntityManager;
import resto.db.Guid;
import resto.db.TestDbEntityManager;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TestDatabase;
import resto.front.card_processing.dao.DbOrderBonusEventDao;
import resto.front.card_processing.edelweiss.EdelweissCard;
import resto.front.card_processing.edelweiss.EdelweissCardTransaction;
import resto.front.card_processing.epitome.EpitomeCard;
import resto.front.card_processing.epitome.EpitomeCardTransaction;
import resto.front.card_processing.hoist.HoistCard;
import resto.front.card_processing.hoist.HoistCardTransaction;
import resto.front.card_processing.hrs.HrsCardTransaction;
import resto.front.card_processing.jetton.JettonCard;
import resto.front.card_processing.jetton.JettonCardTransaction;
import resto.front.card_processing.petrolPlus.PetrolPlusCardTransaction;
import resto.front.card_processing.plastek.PlastekCard;
import resto.front.card_processing.plastek.PlastekCardTransaction;
import resto.front.card_processing.pulsar.PulsarCardTransaction;
import resto.front.card_processing.sbrf.SbrfCardTransaction;
import resto.front.card_processing.trpos.TrposCardTransaction;
import resto.front.order.discount.lucky_ticket.LuckyTicketCardTransaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class CardTransactionsTest {
    /**
     * Every constructed transaction uses the pay-out type; the type plays no part in what the
     * tests check.
     */
    private static final CardTransactionType PAY = CardTransactionType.PAY_OUT;

    @BeforeAll
    static void createDatabase() throws Exception {
        TestDatabase.create();
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        TestDatabase.drop();
    }

    @Test
    void everySystemsRecordReloadsAsItsOwnClass() {
        DbEntityManager em = TestDbEntityManager.start();
        Guid order = Guid.next();
        Date now = new Date();
        BigDecimal sum = BigDecimal.TEN;
        // These two systems are built with the no-argument constructor and given only an id; the
        // other nine use full constructors.
        PetrolPlusCardTransaction petrolPlus = new PetrolPlusCardTransaction();
        petrolPlus.setId(Guid.next());
        SbrfCardTransaction sbrf = new SbrfCardTransaction();
        sbrf.setId(Guid.next());
        List<CardTransaction> all = List.of(petrolPlus, sbrf,
                new EdelweissCardTransaction(Guid.next(), order, null, PAY, now, sum, new EdelweissCard("101")),
                new EpitomeCardTransaction(Guid.next(), order, null, PAY, now, sum, new EpitomeCard("A1")),
                new HoistCardTransaction(Guid.next(), order, null, PAY, now, sum, "T1", new HoistCard("102")),
                new HrsCardTransaction(Guid.next(), order, null, PAY, now, sum, "Guest", "H1", "103"),
                new JettonCardTransaction(Guid.next(), order, null, PAY, now, sum, new JettonCard("J1")),
                new PlastekCardTransaction(Guid.next(), order, null, PAY, now, sum, new PlastekCard("7001", "0000", 1)),
                new PulsarCardTransaction(Guid.next(), order, null, PAY, now, sum),
                new TrposCardTransaction(Guid.next(), order, null, PAY, now, sum),
                new LuckyTicketCardTransaction(Guid.next(), order, null, PAY, now, sum, "secret", Guid.next(), null));
        // All eleven transactions are saved inside a single transaction.
        em.runTransacted(() -> all.forEach(CardTransaction::save));

        // A separate entity manager is used, so the classes compared come from reading the rows
        // back rather than from the objects created above.
        DbEntityManager next = TestDbEntityManager.start();
        // Keyed by id, so a single map equality compares the class of every transaction; the
        // linked maps keep list order, which only makes a failure message easier to read.
        Map<Guid, Class<?>> classes = new LinkedHashMap<>();
        all.forEach(t -> classes.put(t.getId(), t.getClass()));
        Map<Guid, Class<?>> reloaded = new LinkedHashMap<>();
        all.forEach(t -> reloaded.put(t.getId(), next.getOrLoadCachedEntity(CardTransaction.class, t.getId()).getClass()));
        assertEquals(classes, reloaded);

        // Index 7 is the Plastek transaction: petrolPlus and sbrf are 0 and 1, then Edelweiss,
        // Epitome, Hoist, Hrs and Jetton are 2 to 6.
        PlastekCardTransaction plastek = (PlastekCardTransaction) next.get(CardTransaction.class, all.get(7).getId());
        // completed stores the operation time string and the Plastek transaction id; running it
        // transacted on next persists them, and a third entity manager reads them back.
        next.runTransacted(() -> plastek.completed("20240101120000", 77));
        PlastekCardTransaction completed = TestDbEntityManager.start().get(PlastekCardTransaction.class, plastek.getId());
        assertEquals(77, completed.getPlastekTransactionId());
        assertEquals("20240101120000", completed.getPlastekOperationTime());
    }

    @Test
    void cancelledBonusEventsCountOnlyForTheUnfilteredLookups() {
        Guid cancelledOrder = Guid.next();
        Guid order = Guid.next();
        // The boolean is the cancelled flag: true for this event, false for the active one, each
        // on its own order.
        OrderBonusEvent cancelled = new OrderBonusEvent(Guid.next(), cancelledOrder, true);
        OrderBonusEvent active = new OrderBonusEvent(Guid.next(), order, false);
        HibernateSession.exec(() -> {
            HibernateSession.get().save(cancelled);
            HibernateSession.get().save(active);
        });
        DbOrderBonusEventDao dao = new DbOrderBonusEventDao();
        // getByOrderId ignores the flag and finds the cancelled event, while
        // getNotCancelledByOrderId gives null for an order whose only event is cancelled;
        // getByOrderIds is unfiltered, so both events come back, 2 in all.
        HibernateSession.execReadonly(() -> {
            assertEquals(cancelled, dao.getByOrderId(cancelledOrder));
            assertNull(dao.getNotCancelledByOrderId(cancelledOrder));
            assertEquals(active, dao.getNotCancelledByOrderId(order));
            assertEquals(2, dao.getByOrderIds(List.of(order, cancelledOrder)).size());
        });
    }
}
