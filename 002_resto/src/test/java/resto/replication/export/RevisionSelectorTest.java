/*
 * Checks RevisionSelector's per-class revision windows against records written straight to a fresh
 * test database. The database is created once and passed to the selector, and it is dropped after
 * all tests. One test writes ServerNode records at revisions 5 and 9, a ServerInstance record at 7
 * and a ServerNode deletion at 12. It then reads the (max, min) pairs and the deletion maxima
 * back, including a class that has no rows.
 */
package resto.replication.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.db.DeletedEntity;
import resto.db.EntityRecord;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TestDatabase;
import resto.event.RestoEvent;
import resto.replication.ReplicationEvent;
import resto.replication.ServerInstance;
import resto.replication.ServerNode;
import resto.utils.Pair;

class RevisionSelectorTest {
    private static RevisionSelector selector;

    @BeforeAll
    static void createDatabase() throws Exception {
        selector = new RevisionSelector(TestDatabase.create());
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        TestDatabase.drop();
    }

    @Test
    void revisionWindowPerClassWithItsLastDeletion() {
        // Records are keyed by simple class name, and the deletion at 12 is stored separately from
        // the records.
        HibernateSession.exec(() -> {
            for (int revision : new int[]{5, 9}) {
                HibernateSession.get().merge(new EntityRecord(Guid.next(), "ServerNode", revision, "<r/>"));
            }
            HibernateSession.get().merge(new EntityRecord(Guid.next(), "ServerInstance", 7, "<r/>"));
            return HibernateSession.get().merge(new DeletedEntity(Guid.next(), "ServerNode", 12));
        });

        SelectedRevision selected = selector.getSelectedRevisions(List.of(ServerNode.class, ReplicationEvent.class), Set.of());
        // The pair is (max, min), so revisions 5 and 9 give (9, 5), and the last deletion gives
        // 12.
        assertEquals(Pair.create(9, 5), selected.getRevisions().get(ServerNode.class));
        assertEquals(12, selected.getDeletedEntitiesRevisions().get(ServerNode.class));
        // A class with no rows still gets an entry, (null, null), while its deletion revision is
        // null.
        assertEquals(Pair.create(null, null), selected.getRevisions().get(ReplicationEvent.class));
        assertNull(selected.getDeletedEntitiesRevisions().get(ReplicationEvent.class));
        // A single record is both max and min: (7, 7).
        assertEquals(Pair.create(7, 7), selector.getSelectedRevisions(List.of(ServerInstance.class), Set.of()).getRevisions().get(ServerInstance.class));

        // Asking for RestoEvent throws IllegalStateException instead of returning an empty window.
        assertThrows(IllegalStateException.class, () -> selector.getSelectedRevisions(List.of(RestoEvent.class), Set.of()));
    }
}
