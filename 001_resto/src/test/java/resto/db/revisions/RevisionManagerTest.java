/*
 * Checks that the max committed revision of a RevisionManager started at 4 cannot pass a revision
 * that is still open.
 */
package resto.db.revisions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RevisionManagerTest {
    @Test
    void committedRevisionStopsBelowTheOldestRunningCommit() {
        RevisionManager manager = new RevisionManager(4);
        manager.begin(5);
        manager.begin(6);
        manager.commit(6);
        // 6 is committed but 5 is still running, so the committed revision stays at the starting
        // 4.
        assertEquals(4, manager.getMaxCommittedRevision());
        assertEquals(5, manager.getMinUncommittedRevision());
        manager.abort(5);
        // Once 5 is aborted nothing is open, so the committed revision reaches 6 and the next
        // uncommitted one is 7.
        assertEquals(6, manager.getMaxCommittedRevision());
        assertEquals(7, manager.getMinUncommittedRevision());
    }
}
