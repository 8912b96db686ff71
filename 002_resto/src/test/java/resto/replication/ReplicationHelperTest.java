/*
 * Checks that an entity the entity manager's cache does not hold can still be loaded for
 * replication. A card transaction with an epoch-zero date is saved under a period that starts at
 * DateUtils.MIN_DATE. A lookup through em.get then returns null.
 * ReplicationHelper.loadEntitiesFromDb, given a preload exception that names the entity, reads it
 * from the database as its concrete subclass, keyed by id.
 */
package resto.replication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import resto.db.CachedEntity;
import resto.db.DbEntityManager;
import resto.db.Guid;
import resto.db.TestDbEntityManager;
import resto.db.hibernate.TestDatabase;
import resto.front.card_processing.CardTransaction;
import resto.front.card_processing.CardTransactionType;
import resto.front.card_processing.pulsar.PulsarCardTransaction;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

class ReplicationHelperTest {
    @AfterAll
    static void dropDatabase() throws Exception {
        // The database is created inside the test itself, and is dropped once after all tests.
        TestDatabase.drop();
    }

    @Test
    void anEntityOlderThanTheClientPeriodIsPreloadedFromTheDatabase() throws Exception {
        TestDatabase.create();
        DbEntityManager em = TestDbEntityManager.start();
        em.setPeriodSources(() -> DateUtils.MIN_DATE, Date::new);
        PulsarCardTransaction old = new PulsarCardTransaction(Guid.next(), Guid.next(), null, CardTransactionType.PAY_OUT,
                new Date(0), BigDecimal.TEN);
        em.runTransacted(old::save);
        // The saved entity is not available through a plain get by its base class.
        assertNull(em.get(CardTransaction.class, old.getId()));

        Map<Guid, CachedEntity> loaded = ReplicationHelper.loadEntitiesFromDb(
                new ReplicationPreloadRequiredException(Set.of(old), Set.of(old), RestoLogger.getLogger()));
        // The result map is keyed by id, and the value keeps the concrete PulsarCardTransaction
        // class.
        assertEquals(PulsarCardTransaction.class, loaded.get(old.getId()).getClass());
    }
}
