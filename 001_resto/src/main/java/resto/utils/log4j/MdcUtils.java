package resto.utils.log4j;

import java.util.Arrays;

import org.apache.log4j.MDC;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.utils.exceptions.StacktraceWrapperException;

/**
 * The per-thread logging context of a request: the layout shows it with {@code %X{requestToken}},
 * {@code %X{userLogin}} etc. Cleared when the request ends.
 */
public final class MdcUtils {
    static final String REQUEST_TOKEN = "requestToken";
    static final String USER_ID = "userId";
    static final String USER_LOGIN = "userLogin";
    static final String SERVICE_METHOD = "serviceMethod";
    static final String STACKTRACE_WRAPPER = "stacktraceWrapper";

    private MdcUtils() {
    }

    /** Sets the token that ties log lines to a request; with {@code append} it is added to the current one. */
    public static void putRequestToken(@Nullable String token, boolean append) {
        String current = getRequestToken();
        put(REQUEST_TOKEN, append && current != null && token != null ? current + "/" + token : token);
    }

    @Nullable
    public static String getRequestToken() {
        return (String) MDC.get(REQUEST_TOKEN);
    }

    public static void putUserId(@Nullable Guid userId) {
        put(USER_ID, userId == null ? null : userId.toString());
    }

    public static void putUserLogin(@Nullable String login) {
        put(USER_LOGIN, login);
    }

    public static void putServiceMethodName(@Nullable String name) {
        put(SERVICE_METHOD, name);
    }

    public static void putStacktraceWrapper(@Nullable StacktraceWrapperException wrapper) {
        put(STACKTRACE_WRAPPER, wrapper);
    }

    public static void forgetContext() {
        MDC.clear();
    }

    /** Marks {@code e} with the current request's wrapper, once, so its stack trace names the request. */
    @Nullable
    static Throwable withStacktraceWrapper(@Nullable Throwable e) {
        Object wrapper = MDC.get(STACKTRACE_WRAPPER);
        if (e != null && wrapper instanceof Throwable && !Arrays.asList(e.getSuppressed()).contains(wrapper)) {
            e.addSuppressed((Throwable) wrapper);
        }
        return e;
    }

    private static void put(String key, @Nullable Object value) {
        // The MDC table rejects null values.
        if (value == null) {
            MDC.remove(key);
        } else {
            MDC.put(key, value);
        }
    }
}
