package resto.utils;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * A deadline that spans several waits: each {@link #waitOn} waits only for the time left, so
 * spurious wakeups do not extend the total wait.
 */
public final class Timeout {

    private final long deadlineNanos;

    public Timeout(long timeoutMillis) {
        deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
    }

    public boolean occured() {
        return System.nanoTime() - deadlineNanos >= 0;
    }

    /** Waits on the monitor, which the caller must hold, at most until the deadline. */
    public void waitOn(@NotNull Object lock) throws InterruptedException {
        long leftNanos = deadlineNanos - System.nanoTime();
        if (leftNanos > 0) {
            // At least 1 ms: wait(0) would wait forever.
            lock.wait(Math.max(1, TimeUnit.NANOSECONDS.toMillis(leftNanos)));
        }
    }
}
