/*
 * Builds a test database with one registered instance whose own node is linked to a chain node,
 * and stores replication events in both directions. It then checks ReplicationMonitor's last-date
 * queries and ReplicationDaoImpl's revision queries. The outgoing events are a success two hours
 * ago at revision 5, a failure one hour ago at 9 and a success forty days ago at 3. The one
 * incoming event is a success ten hours ago at 7. The edition comes from a static field read on
 * every getEdition call, which lets the test switch to the chain edition at the end.
 */
package resto.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.DbEntityManager;
import resto.db.Guid;
import resto.db.TestDbEntityManager;
import resto.db.hibernate.TestDatabase;
import resto.replication.ReplicationEvent;
import resto.replication.ServerInstance;
import resto.replication.ServerNode;
import resto.replication.dao.ReplicationDaoImpl;

class ReplicationMonitorTest {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600_000L;
    private static String edition = EditionManager.RMS;

    @AfterAll
    static void dropDatabase() throws Exception {
        TestDatabase.drop();
    }

    @Test
    void lastSuccessfulRunsPerDirection() throws Exception {
        TestDatabase.create();
        // Registered before the entity manager starts, supplying the test database name and the
        // current edition.
        RestoServiceLocator.register(RestoProperties.class, new RestoProperties() {
            @Override
            public String getDbName() {
                return TestDatabase.getName();
            }

            @Override
            public String getEdition() {
                return edition;
            }
        });
        DbEntityManager em = TestDbEntityManager.start();
        ReplicationDaoImpl dao = new ReplicationDaoImpl(em);
        ReplicationMonitor monitor = new ReplicationMonitor(em, dao);
        ServerInstance instance = em.callTransacted(() -> {
            ServerInstance created = new ServerInstance(Guid.next());
            created.save();
            return created;
        });
        // With no events stored yet, there is no incoming date.
        assertNull(monitor.getLastIncomingReplicationDate());

        // Taken once, so every expected time is exact.
        long now = System.currentTimeMillis();
        em.runTransacted(() -> {
            ServerNode chain = ServerNode.newChainNode();
            chain.save();
            instance.setChainNode(chain);
            instance.setRegistered(true);
            // The instance's own node, which is the source of the outgoing events.
            ServerNode rms = instance.getCurrentNode();
            for (ReplicationEvent event : List.of(
                    new ReplicationEvent(new Date(now - 2 * HOUR), rms, chain, true, 5),
                    new ReplicationEvent(new Date(now - HOUR), rms, chain, false, 9),
                    new ReplicationEvent(new Date(now - 40 * 24 * HOUR), rms, chain, true, 3),
                    new ReplicationEvent(new Date(now - 10 * HOUR), chain, rms, true, 7))) {
                event.save();
            }
            // Saved and deleted in the same transaction: never written.
            ReplicationEvent dropped = new ReplicationEvent(new Date(now), rms, chain, true, 11);
            dropped.save();
            em.deleteAll(List.of(dropped));
        });

        // The failed run one hour ago is newer but does not count, so the latest outgoing date is
        // two hours ago.
        assertEquals(now - 2 * HOUR, monitor.getLastOutgoingReplicationDate().getTime());
        assertEquals(now - 10 * HOUR, monitor.getLastIncomingReplicationDate().getTime());
        Map<String, Date> lastSuccess = monitor.getLastSuccessReplications();
        // There is one entry per direction. The values are sorted because the test does not rely
        // on the map's order.
        assertEquals(List.of(now - 10 * HOUR, now - 2 * HOUR),
                lastSuccess.values().stream().map(Date::getTime).sorted().collect(Collectors.toList()));
        // Keys read source, arrow, target, using each node's string form.
        assertTrue(lastSuccess.containsKey(instance.getCurrentNode() + " -> " + instance.getChainNode()));
        // Where the next exchange starts: failed runs do not count.
        assertEquals(5, dao.getReplicatedRevision(instance.getCurrentNode(), instance.getChainNode()));
        assertEquals(7, dao.getReplicatedRevision(instance.getChainNode(), instance.getCurrentNode()));
        // The chain node is the only target, so the revision all targets hold is its 5.
        assertEquals(5, dao.getRevisionHeldByAllTargets(instance.getCurrentNode()));

        // The registered properties read this field on each call, so the monitor now sees the
        // chain edition and refuses the outgoing query.
        edition = EditionManager.CHAIN;
        assertTrue(monitor.isChain());
        assertThrows(IllegalStateException.class, monitor::getLastOutgoingReplicationDate);
    }
}
