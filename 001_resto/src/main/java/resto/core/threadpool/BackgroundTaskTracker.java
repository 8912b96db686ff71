package resto.core.threadpool;

import org.jetbrains.annotations.NotNull;

import resto.utils.log4j.LoggingUtils;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Marks the current thread as running a background task: its log lines name the task, and the
 * start and end are logged with the duration.
 */
public class BackgroundTaskTracker {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final ThreadLocal<Task> current = new ThreadLocal<>();

    public void startBackgroundTracking(@NotNull String name, @NotNull String description) {
        current.set(new Task(name, System.nanoTime()));
        MdcUtils.putServiceMethodName(name);
        LOG.info.format("Background task %s started: %s", name, description);
    }

    public void endBackgroundTracking() {
        Task task = current.get();
        if (task != null) {
            current.remove();
            MdcUtils.putServiceMethodName(null);
            LOG.info.format("Background task %s completed in %s", task.name, LoggingUtils.formatElapsedString(task.startNanos));
        }
    }

    private record Task(String name, long startNanos) {
    }
}
