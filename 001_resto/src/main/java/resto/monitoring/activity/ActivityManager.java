package resto.monitoring.activity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.rpc.ServiceMethodCallStatistic;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;

/**
 * The requests being served: each one from the start of its tracking to its end, with the
 * request and statistic of the current thread.
 */
public class ActivityManager {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final ThreadLocal<RequestInfo> CURRENT_REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<ServiceMethodCallStatistic> CURRENT_STATISTIC = new ThreadLocal<>();

    private final Map<Guid, RequestInfo> requests = new ConcurrentHashMap<>();

    /** Starts a fresh statistic for the request on this thread. */
    @NotNull
    public static ServiceMethodCallStatistic initCurrentCallInfoStatistics() {
        ServiceMethodCallStatistic statistic = new ServiceMethodCallStatistic();
        CURRENT_STATISTIC.set(statistic);
        return statistic;
    }

    @Nullable
    public static ServiceMethodCallStatistic getCurrentCallInfoStatistics() {
        return CURRENT_STATISTIC.get();
    }

    @Nullable
    public static RequestInfo getCurrentRequestInfo() {
        return CURRENT_REQUEST.get();
    }

    /** The client type of the request on this thread, or null outside a request. */
    @Nullable
    public static String getLocalClientType() {
        RequestInfo info = CURRENT_REQUEST.get();
        return info == null ? null : info.getClientType();
    }

    /** Called when a request ends, so that a pooled thread starts its next request clean. */
    public static void clearAllThreadLocals() {
        CURRENT_REQUEST.remove();
        CURRENT_STATISTIC.remove();
    }

    /** Unknown (null) is not lost: only a database that denies the process is. */
    public static boolean isDbProcessLost(@Nullable Boolean isAlive) {
        return Boolean.FALSE.equals(isAlive);
    }

    /** Stops a call that cannot end by itself: its thread is interrupted. */
    public static void killCall(@NotNull RequestInfo callInfo, @NotNull String reason) {
        LOG.warn.format("Killing %s: %s", callInfo, reason);
        callInfo.getThread().interrupt();
    }

    public void startTracking(@NotNull RequestInfo requestInfo) {
        requests.put(requestInfo.getCallId(), requestInfo);
        CURRENT_REQUEST.set(requestInfo);
    }

    public void finishTracking(@NotNull Guid callId, double durationMs) {
        RequestInfo info = requests.remove(callId);
        if (info != null && !info.getWarnings().isEmpty()) {
            LOG.debug.format("%s (%.2fms) ended with warnings %s", info, durationMs, info.getWarnings());
        }
    }

    /** The request whose id is the current request token of the log context. */
    @Nullable
    public RequestInfo getRequestInfoById() {
        String token = MdcUtils.getRequestToken();
        if (token == null) {
            return null;
        }
        try {
            return requests.get(Guid.parseUUID(token));
        } catch (RuntimeException e) {
            // A client's correlation token is not a call id.
            return null;
        }
    }

    /** The calls whose Hibernate session has been open longer than the threshold. */
    @NotNull
    public Map<Session, RequestInfo> getLongRunningServiceCalls(int thresholdSec) {
        long now = System.nanoTime();
        Map<Session, RequestInfo> result = new ConcurrentHashMap<>();
        for (RequestInfo info : requests.values()) {
            Session session = info.getSession();
            long start = info.getCallStatistic().getHibernateSessionStartNanos();
            if (session != null && start != 0 && now - start > TimeUnit.SECONDS.toNanos(thresholdSec)) {
                result.put(session, info);
            }
        }
        return result;
    }

    public void forgetSession(@NotNull Session session) {
        for (RequestInfo info : requests.values()) {
            if (info.getSession() == session) {
                info.setSession(null, null);
            }
        }
    }

    /** Whether the database still runs the process; null when it is not known. */
    @Nullable
    public Boolean checkDbRequestAlive(@Nullable Integer dbProcessId) {
        if (dbProcessId == null) {
            return null;
        }
        try {
            return HibernateSession.execReadonly(() -> {
                try (PreparedStatement statement = HibernateSession.getJDBCConnection()
                        .prepareStatement("SELECT count(*) FROM pg_stat_activity WHERE pid = ?")) {
                    statement.setInt(1, dbProcessId);
                    try (ResultSet rs = statement.executeQuery()) {
                        rs.next();
                        return rs.getInt(1) > 0;
                    }
                }
            });
        } catch (RuntimeException e) {
            LOG.warn.format(e, "Cannot check database process %d", dbProcessId);
            return null;
        }
    }
}
