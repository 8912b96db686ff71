package resto.core;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import resto.utils.Exceptions;

/**
 * The process-wide transaction context: a write transaction runs inside the (exclusive,
 * reentrant) context, a read-only one inside the shared read-only context. The entity manager
 * enters and leaves them; other code only asserts where it runs.
 */
public class RestoExecutor {
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /** Waits for the exclusive context; nests on the same thread. */
    public void enterContext() {
        // A read lock cannot be upgraded: waiting here would wait for ourselves forever.
        if (isInsideReadonlyContext() && !isInsideContext()) {
            throw Exceptions.illegalState("Cannot enter the transaction context from a read-only context");
        }
        lock.writeLock().lock();
    }

    public void leaveContext() {
        lock.writeLock().unlock();
    }

    /** Waits until no thread is inside the exclusive context (the current one may be); nests. */
    public void enterReadonlyContext() {
        lock.readLock().lock();
    }

    public void leaveReadonlyContext() {
        lock.readLock().unlock();
    }

    public boolean isInsideContext() {
        return lock.isWriteLockedByCurrentThread();
    }

    public boolean isInsideReadonlyContext() {
        return lock.getReadHoldCount() > 0;
    }

    public void assertInsideContext() {
        if (!isInsideContext()) {
            throw Exceptions.illegalState("Must be called inside a transaction context");
        }
    }

    public void assertInsideContextOrReadonlyContext() {
        if (!isInsideContext() && !isInsideReadonlyContext()) {
            throw Exceptions.illegalState("Must be called inside a transaction or read-only context");
        }
    }

    /** For code that opens its own transactions or waits for others' work. */
    public void assertNotInsideContextAndReadonlyContext() {
        if (isInsideContext() || isInsideReadonlyContext()) {
            throw Exceptions.illegalState("Must not be called inside a transaction or read-only context");
        }
    }
}
