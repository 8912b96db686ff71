package resto.utils.log4j;

import java.util.Date;
import java.util.function.Supplier;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The access log: one start and one completion line per request, on a logger of its own per
 * request kind ({@code resto.access.JSP} etc.) so it can be routed or silenced separately.
 */
public enum AccessLogger {
    JSP,
    SERVICE_METHOD_CALLER,
    API;

    private final Logger logger = Logger.getLogger("resto.access." + name());

    public void logStart(@Nullable String url, @NotNull String requestName, @Nullable String arguments,
                         @Nullable Date beginDate) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("START %s %s begin=%s url=%s", requestName, arguments, beginDate, url));
        }
    }

    public void logCompletion(@Nullable Integer status, @Nullable Throwable exception, @Nullable String url,
                              @NotNull String requestName, @Nullable String arguments, @Nullable Date beginDate,
                              double durationMs, @Nullable Object statistics) {
        logCompletion(status, exception, url, requestName, () -> arguments, beginDate, durationMs, statistics);
    }

    /** The arguments are formatted only when the line is written. */
    public void logCompletion(@Nullable Integer status, @Nullable Throwable exception, @Nullable String url,
                              @NotNull String requestName, @NotNull Supplier<String> arguments,
                              @Nullable Date beginDate, double durationMs, @Nullable Object statistics) {
        // A failed request is worth a line even when successful ones are filtered out.
        Level level = exception == null ? Level.DEBUG : Level.INFO;
        if (logger.isEnabledFor(level)) {
            logger.log(level, String.format("END %s %s status=%s duration=%.2fms begin=%s url=%s%s; %s",
                    requestName, arguments.get(), status, durationMs, beginDate, url,
                    exception == null ? "" : " error=" + exception, statistics));
        }
    }
}
