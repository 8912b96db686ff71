package resto.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;

/**
 * Cooperative interruption of long tasks: a task marks its thread interruptable and calls
 * {@link #assertInterrupted} at points where stopping is safe.
 */
public class ThreadInterrupter {
    /** Interruptable threads and the request token they run for. */
    private final Map<Thread, String> interruptable = new ConcurrentHashMap<>();

    public void setInterruptable(@NotNull Thread thread, @Nullable String requestToken, boolean isInterruptable) {
        if (isInterruptable) {
            interruptable.put(thread, requestToken == null ? "" : requestToken);
        } else {
            interruptable.remove(thread);
        }
    }

    /**
     * @throws RestoException if {@code thread} is interruptable and has been interrupted; for the
     * current thread the interrupt is consumed, so a pooled thread starts its next task clean
     */
    public void assertInterrupted(@NotNull Thread thread) {
        String requestToken = interruptable.get(thread);
        if (requestToken != null && (thread == Thread.currentThread() ? Thread.interrupted() : thread.isInterrupted())) {
            throw RestoException.format("Task interrupted: thread %s, request %s", thread.getName(), requestToken);
        }
    }
}
