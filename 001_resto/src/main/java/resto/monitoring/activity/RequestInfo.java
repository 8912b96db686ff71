/*
 * Holds one request being served: the facts fixed when it is built (call id, service and method or
 * page path, arguments, servlet request, client type, user, call statistic) and two mutable parts,
 * the warnings list and the Hibernate session with its database process id. ActivityManager keys
 * these objects by call id, interrupts their thread in killCall, scans their session and the
 * statistic's session start to find long-running calls, and reads their warnings when tracking
 * ends. setSession keeps the statistic's session start in step with the session, so that a cleared
 * session also clears its start time.
 */
package resto.monitoring.activity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.rpc.ServiceMethodCallStatistic;

/** One request being served: a remote call or a page. */
public class RequestInfo {
    /** Longest text of one argument in the logs. */
    private static final int MAX_ARGUMENT_LENGTH = 200;

    @NotNull
    private final Guid callId;
    @Nullable
    private final String serviceClass;
    @Nullable
    private final String serviceMethod;
    @NotNull
    private final String requestName;
    @NotNull
    private final Map<String, ?> arguments;
    @Nullable
    private final HttpServletRequest request;
    @Nullable
    private final String clientType;
    @Nullable
    private final String userLoginOrCode;
    @NotNull
    private final ServiceMethodCallStatistic callStatistic;
    /**
     * Set when the object is built; getBeginDate hands out copies, so callers cannot change it.
     */
    private final Date beginDate = new Date();
    /**
     * Captured in the field initializer, so the object must be built on the thread that serves the
     * request; killCall interrupts whatever thread was current then.
     */
    private final Thread thread = Thread.currentThread();
    /** Warnings for the caller collected during the call (REST API answers carry them). */
    private final List<Object> warnings = new ArrayList<>();
    /**
     * Volatile because other threads read it, such as ActivityManager scanning every tracked
     * request in getLongRunningServiceCalls and forgetSession.
     */
    @Nullable
    private volatile Session session;
    @Nullable
    private volatile Integer dbProcessId;

    /**
     * Package-private: RequestInfoFactory builds the instances. The arguments map is kept as it is
     * passed in.
     */
    RequestInfo(@NotNull Guid callId, @Nullable String serviceClass, @Nullable String serviceMethod,
                @NotNull String requestName, @NotNull Map<String, ?> arguments, @Nullable HttpServletRequest request,
                @Nullable String clientType, @Nullable String userLoginOrCode, @NotNull ServiceMethodCallStatistic callStatistic) {
        this.callId = callId;
        this.serviceClass = serviceClass;
        this.serviceMethod = serviceMethod;
        this.requestName = requestName;
        this.arguments = arguments;
        this.request = request;
        this.clientType = clientType;
        this.userLoginOrCode = userLoginOrCode;
        this.callStatistic = callStatistic;
    }

    @NotNull
    public Guid getCallId() {
        return callId;
    }

    @Nullable
    public String getServiceClass() {
        return serviceClass;
    }

    @Nullable
    public String getServiceMethod() {
        return serviceMethod;
    }

    /** "Service.method" for a call, the path for a page. */
    @NotNull
    public String getRequestName() {
        return requestName;
    }

    @Nullable
    public HttpServletRequest getRequest() {
        return request;
    }

    @Nullable
    public String getClientType() {
        return clientType;
    }

    @Nullable
    public String getUserLoginOrCode() {
        return userLoginOrCode;
    }

    @NotNull
    public ServiceMethodCallStatistic getCallStatistic() {
        return callStatistic;
    }

    @NotNull
    public Date getBeginDate() {
        // Returns a copy because Date is mutable.
        return new Date(beginDate.getTime());
    }

    /** The thread serving the request. */
    @NotNull
    Thread getThread() {
        // Package-private; used by ActivityManager.killCall.
        return thread;
    }

    /** The arguments for the log, each shortened. */
    @NotNull
    public String formatArguments() {
        // Each value goes through String.valueOf, so a null value reads "null", and it is cut to
        // at most 200 characters, ending in "..." when shortened. For example, a=1 and b=null give
        // "{a=1, b=null}", and an empty map gives "{}".
        return arguments.entrySet().stream()
                .map(e -> e.getKey() + "=" + StringUtils.abbreviate(String.valueOf(e.getValue()), MAX_ARGUMENT_LENGTH))
                .collect(Collectors.joining(", ", "{", "}"));
    }

    /**
     * The list is a plain ArrayList, so every access goes through the instance lock.
     */
    public synchronized void addWarning(@NotNull Object warning) {
        warnings.add(warning);
    }

    public synchronized void addAllWarnings(@NotNull Collection<?> warnings) {
        this.warnings.addAll(warnings);
    }

    @NotNull
    synchronized List<Object> getWarnings() {
        // Returns a copy, so finishTracking can log the warnings without holding the lock while
        // others keep adding.
        return new ArrayList<>(warnings);
    }

    /** The Hibernate session the call works in and the database process behind it (null if unknown). */
    public void setSession(@Nullable Session session, @Nullable Integer dbProcessId) {
        this.session = session;
        this.dbProcessId = dbProcessId;
        // A null session stores 0 as the start; getLongRunningServiceCalls skips a start of 0, so
        // a cleared call is never reported as long-running.
        callStatistic.setHibernateSessionStartNanos(session == null ? 0 : System.nanoTime());
    }

    @Nullable
    Session getSession() {
        return session;
    }

    @Nullable
    public Integer getDbProcessId() {
        return dbProcessId;
    }


    @Override
    public String toString() {
        // Gives "requestName [callId]", the form in which ActivityManager logs a request.
        return String.format("%s [%s]", requestName, callId);
    }
}
