package resto.db.revisions;

import java.util.TreeSet;

/**
 * The revisions of running and finished commits. A revision is committed when its transaction has
 * committed to the database; what clients may read is everything up to the highest revision below
 * which no commit is still running.
 */
public class RevisionManager {
    private final TreeSet<Integer> running = new TreeSet<>();
    private int maxFinished;

    /** @param committedRevision the global revision stored in the database at start */
    public RevisionManager(int committedRevision) {
        maxFinished = committedRevision;
    }

    /** The highest revision with no running commit at or below it. */
    public synchronized int getMaxCommittedRevision() {
        return running.isEmpty() ? maxFinished : running.first() - 1;
    }

    /** The lowest revision still being committed, or the next one when none is. */
    public synchronized int getMinUncommittedRevision() {
        return running.isEmpty() ? maxFinished + 1 : running.first();
    }

    /** A commit takes the revision. */
    public synchronized void begin(int revision) {
        running.add(revision);
    }

    /** The commit of the revision reached the database; wakes whoever waits for it. */
    public synchronized void commit(int revision) {
        running.remove(revision);
        maxFinished = Math.max(maxFinished, revision);
        notifyAll();
    }

    /** The commit of the revision failed: the number is free again. */
    public synchronized void abort(int revision) {
        running.remove(revision);
        notifyAll();
    }

    /**
     * Waits until a revision above the given one is committed or the time is up.
     *
     * @return whether one is
     */
    public synchronized boolean waitForRevisionAfter(int revision, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        for (long left = timeoutMillis; getMaxCommittedRevision() <= revision && left > 0; left = end - System.currentTimeMillis()) {
            wait(left);
        }
        return getMaxCommittedRevision() > revision;
    }
}
