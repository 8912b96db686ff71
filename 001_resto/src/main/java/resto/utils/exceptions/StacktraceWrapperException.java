package resto.utils.exceptions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * A marker whose only stack frame names the request being served (a JSP or a service method) as a
 * pseudo class. The logger attaches it as a suppressed exception to throwables logged while the
 * request runs, so their stack traces show which request they came from.
 */
public class StacktraceWrapperException extends Exception {
    private static final Map<String, StacktraceWrapperException> INSTANCES = new ConcurrentHashMap<>();

    private StacktraceWrapperException(@NotNull String requestName) {
        super(requestName, null, false, true);
        setStackTrace(new StackTraceElement[]{new StackTraceElement(requestName, "request", null, -1)});
    }

    /** One shared, immutable instance per request name. */
    @NotNull
    public static StacktraceWrapperException getInstance(@NotNull String requestName) {
        return INSTANCES.computeIfAbsent(requestName, StacktraceWrapperException::new);
    }
}
