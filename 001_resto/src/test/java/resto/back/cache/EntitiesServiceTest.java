/*
 * Tests the entities update feed on a throwaway database: the set of changes since a revision, and
 * the wait call that blocks until a commit or a timeout. Setup registers everything the service
 * reads through RestoServiceLocator before any test runs: properties that point at the test
 * database with a back update timeout of 1500 ms, a system environment with one fixed instance id,
 * the entity manager, an UpdateManager and a TerminalStateManager. The wait test's timing bounds
 * rest on that 1500 ms value.
 */
package resto.back.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.RestoProperties;
import resto.config.Table;
import resto.core.RestoServiceLocator;
import resto.core.SystemEnvironment;
import resto.db.DbEntityManager;
import resto.db.EntitiesUpdateItem;
import resto.db.Guid;
import resto.db.TestDbEntityManager;
import resto.db.hibernate.TestDatabase;
import resto.db.revisions.RevisionDao;
import resto.db.revisions.RevisionManager;
import resto.front.upgrade.dao.TerminalStateManager;

class EntitiesServiceTest {
    private static DbEntityManager em;
    private static RevisionManager revisions;

    @BeforeAll
    static void start() throws Exception {
        TestDatabase.create();
        // Only the database name and the update timeout are overridden; 1500 ms is the cap that
        // the first wait in the timing test must reach.
        RestoProperties properties = new RestoProperties() {
            @Override
            public String getDbName() {
                return TestDatabase.getName();
            }

            @Override
            public int getBackUpdateTimeoutMillis() {
                return 1500;
            }
        };
        RestoServiceLocator.register(RestoProperties.class, properties);
        // The id is drawn once and captured, so getInstanceId returns the same Guid on every call.
        Guid instanceId = Guid.next();
        RestoServiceLocator.register(SystemEnvironment.class, new SystemEnvironment(properties) {
            @Override
            public synchronized Guid getInstanceId() {
                return instanceId;
            }
        });
        em = TestDbEntityManager.start();
        revisions = RestoServiceLocator.get(RevisionManager.class);
        // The UpdateManager shares the entity manager and the RevisionManager the tests read
        // revisions from.
        RestoServiceLocator.register(UpdateManager.class, new UpdateManager(em, RestoServiceLocator.get(RevisionDao.class), revisions));
        RestoServiceLocator.register(TerminalStateManager.class, new TerminalStateManager());
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        TestDatabase.drop();
    }

    @Test
    void updateHoldsWhatChangedAfterTheRevisionAndTheDeletedIds() {
        // All three tables are created in one committed transaction before `from` is read, so none
        // of them appears in the update as new.
        Table[] tables = em.callTransacted(() -> new Table[]{
                new Table(Guid.next(), "A", 1), new Table(Guid.next(), "B", 2), new Table(Guid.next(), "C", 3)});
        // Read after the creation commit, so the next transaction's changes form revision from +
        // 1.
        int from = revisions.getMaxCommittedRevision();
        // One transaction both edits table A and deletes table B, so the update holds exactly two
        // items under one revision; table C is untouched and absent.
        em.runTransacted(() -> {
            tables[0].setNum(5);
            em.deleteAll(List.of(tables[1]));
        });

        EntitiesUpdate update = EntitiesService.getEntitiesUpdate(from, null);
        assertEquals(from + 1, update.getRevision());
        assertFalse(update.isFullUpdate());
        // toMap throws on a repeated id, so building the map also checks that each entity appears
        // only once.
        Map<Guid, EntitiesUpdateItem> items = update.getItems().stream().collect(Collectors.toMap(EntitiesUpdateItem::getId, i -> i));
        assertEquals(2, items.size());
        assertTrue(items.get(tables[0].getId()).getXml().contains("<num>5</num>"));
        assertTrue(items.get(tables[1].getId()).isDeleted());
        // A deleted item still reports the entity type name, here "Table".
        assertEquals("Table", items.get(tables[1].getId()).getType());
        // Asking from the newest revision returns an empty update.
        assertTrue(EntitiesService.getEntitiesUpdate(from + 1, null).isEmpty());
    }

    @Test
    void waitReturnsOnCommitOrAfterTheCappedTimeout() throws Exception {
        int revision = revisions.getMaxCommittedRevision();
        long start = System.currentTimeMillis();
        // Nothing is committed, so the call waits; the requested 60000 ms is capped at the 1500 ms
        // from the properties, hence the bounds of 1500 to 5000 ms.
        assertTrue(EntitiesService.waitEntitiesUpdate(revision, 60000, null).isEmpty());
        long waited = System.currentTimeMillis() - start;
        assertTrue(waited >= 1500 && waited < 5000);

        // The writer commits a new table 100 ms after starting, so the waiting call below should
        // return that one change well under 1000 ms instead of waiting up to 20000 ms.
        Thread writer = new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // If interrupted, the writer exits without committing anything.
                return;
            }
            em.runTransacted(() -> new Table(Guid.next(), "W", 4));
        });
        writer.start();
        start = System.currentTimeMillis();
        assertEquals(1, EntitiesService.waitEntitiesUpdate(revision, 20000, null).size());
        assertTrue(System.currentTimeMillis() - start < 1000);
        // Joining makes sure the writer's transaction has finished before the test method returns.
        writer.join();
    }
}
