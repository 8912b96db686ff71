package resto.rpc;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.Guid;
import resto.monitoring.activity.RequestInfo;

/**
 * The hard limit on requests served at once: each takes a slot or waits for one. Long-polling
 * calls take none, since they mostly wait.
 */
public final class RestrictionsHandler {
    private static final int MAX_CONCURRENT_REQUESTS = 64;

    private static final Semaphore SLOTS = new Semaphore(MAX_CONCURRENT_REQUESTS, true);
    private static final Set<Guid> HOLDERS = ConcurrentHashMap.newKeySet();

    private RestrictionsHandler() {
    }

    public static void acquireResource(@NotNull RequestInfo requestInfo) {
        if (isLongPolling(requestInfo)) {
            return;
        }
        try {
            SLOTS.acquire();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw RestoException.wrap(e).format("Interrupted while waiting to serve %s", requestInfo);
        }
        HOLDERS.add(requestInfo.getCallId());
    }

    /** Frees the request's slot; a request refused before it took one (e.g. during start-up) holds none. */
    public static void releaseResource(@NotNull RequestInfo requestInfo) {
        if (HOLDERS.remove(requestInfo.getCallId())) {
            SLOTS.release();
        }
    }

    private static boolean isLongPolling(@NotNull RequestInfo requestInfo) {
        String method = requestInfo.getServiceMethod();
        return method != null && ServicesRegistry.INSTANCE.getServices().stream()
                .filter(service -> service.getServiceClass().getSimpleName().equals(requestInfo.getServiceClass()))
                .map(service -> service.getMethodCaller(method))
                .filter(Objects::nonNull)
                .anyMatch(caller -> caller.getMethod().isAnnotationPresent(LongPolling.class));
    }
}
