package resto;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/** Threads with a readable name, so thread dumps and logs show what they are for. */
public final class NamedThreadFactory implements ThreadFactory {
    private final String name;
    private final AtomicInteger count = new AtomicInteger();

    private NamedThreadFactory(@NotNull String name) {
        this.name = name;
    }

    /**
     * For a single-thread executor whose thread must not keep the JVM alive; should the executor
     * replace a dead thread, the new one gets a number suffix.
     */
    @NotNull
    public static NamedThreadFactory singleDaemon(@NotNull String name) {
        return new NamedThreadFactory(name);
    }

    @Override
    public Thread newThread(@NotNull Runnable runnable) {
        int n = count.getAndIncrement();
        Thread thread = new Thread(runnable, n == 0 ? name : name + "-" + n);
        thread.setDaemon(true);
        return thread;
    }
}
