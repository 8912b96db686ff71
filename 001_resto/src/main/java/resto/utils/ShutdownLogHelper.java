package resto.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Logging for shutdown hooks and listeners: by then log4j may already be shut down, so the line
 * goes straight to standard output.
 */
public final class ShutdownLogHelper {
    private ShutdownLogHelper() {
    }

    public static void logShutdown(@NotNull String message) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date());
        System.out.printf("%s SHUTDOWN [%s] %s%n", time, Thread.currentThread().getName(), message);
    }
}
