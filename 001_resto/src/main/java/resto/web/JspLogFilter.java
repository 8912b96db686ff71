/*
 * Servlet filter that opens logging and tracking for JSP requests, with a separate callback that
 * closes them. doFilterInternal assigns a request id and fills the MDC with the token, the
 * stack-trace marker, the URI and the user. It then logs the request, starts ActivityManager
 * tracking, checks the runtime state and takes a concurrency slot before passing the request down
 * the chain. logCompletion runs later, when RestoServletRequestListener sees the request end. It
 * reads the timings stored as request attributes, releases the slot, logs the duration and
 * finishes tracking. The two halves share state only through request attributes and
 * ActivityManager's current-call data.
 */
package resto.web;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.Request;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.springframework.web.filter.OncePerRequestFilter;

import resto.RestoProperties;
import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.core.RequestProcessingInfo;
import resto.core.RequestProcessingType;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.db.Guid;
import resto.front.User;
import resto.monitoring.activity.ActivityManager;
import resto.monitoring.activity.RequestInfo;
import resto.monitoring.activity.RequestInfoFactory;
import resto.rpc.RequestCallIdHelper;
import resto.rpc.RestrictionsHandler;
import resto.rpc.ServiceMethodCallStatistic;
import resto.utils.DateUtils;
import resto.utils.exceptions.StacktraceWrapperException;
import resto.utils.log4j.AccessLogger;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;

public class JspLogFilter extends OncePerRequestFilter implements RequestCompletionListener {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Requests for these URIs are logged at TRACE instead of DEBUG, and they also seed the set of
     * URLs allowed during startup.
     */
    private static final Set<String> PAGES_FILTERED_FROM_LOG = Sets.newHashSet(
            "/resto/get_server_info.jsp", "/resto/getServerMonitoringInfo.jsp"
    );

    /**
     * Null until needAllowedUrls first builds it.
     */
    private Set<String> allowedUrls = null;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        Guid requestId;
        // RestoServletRequestListener.requestDestroyed reads this tag to route completion to
        // logCompletion here.
        request.setAttribute("ServletUtils.requestType", AccessLogger.JSP);

        requestId = RequestCallIdHelper.newRequestId();
        MdcUtils.putRequestToken(requestId.toString(), false);
        // For "/resto/get_server_info.jsp": the text after the first slash is
        // "resto/get_server_info.jsp", dots become underscores to give
        // "resto/get_server_info_jsp", then slashes become dots to give
        // "resto.get_server_info_jsp".
        String jspNameInStacktrace = StringUtils.substringAfter(request.getServletPath(), "/").replace('.', '_').replace('/', '.');
        MdcUtils.putStacktraceWrapper(StacktraceWrapperException.getInstance(jspNameInStacktrace));
        MdcUtils.putServiceMethodName(request.getRequestURI());

        // Обнуляем статистики в threadlocal'ах
        ActivityManager.initCurrentCallInfoStatistics();

        // RestoServletRequestListener sets this when the request begins, and the time until this
        // point is counted as deserialization. The attribute is absent if that listener did not
        // run.
        Long requestStart = (Long) request.getAttribute("ServletUtils.requestStartNanos");
        if (requestStart != null) {
            ServiceMethodCallStatistic.logDeserializationTime(System.nanoTime() - requestStart);
        }

        // Without a terminal session, the user id and login stay null and the log line says
        // "anonymous".
        TerminalSession terminalSession = TerminalSessionImpl.tryGet();
        User user = terminalSession == null ? null : terminalSession.back().getUserSafe();
        Guid userId = user == null ? null : user.getId();
        String userLoginOrCode = user == null ? null : user.getLoginNameOrCode();
        MdcUtils.putUserId(userId);
        MdcUtils.putUserLogin(userLoginOrCode);

        String arguments = JspHelper.formatParameters(request.getParameterMap());
        Level logLevel = getLogLevelFor(request);
        String requestURI = request.getRequestURI();
        String urlWithQueryString = ServletHelper.getFullUrl(request);

        if (LOG.isEnabledFor(logLevel)) {
            String userLoginQuoted = userLoginOrCode == null ? "anonymous" : String.format("'%s'", userLoginOrCode);
            LOG.log(logLevel, String.format("JSP request using locale '%s' authorized as %s [%s]: %s %s %s %s",
                request.getLocale(), userLoginQuoted, userId, request.getMethod(), requestURI, arguments, urlWithQueryString));
        }

        // Tracking starts before the runtime check, so a rejected request is still tracked and is
        // later closed by logCompletion.
        RequestInfo jspRequest = RequestInfoFactory.createJspRequest(requestId, request);

        // Начинаем отслеживание запроса в ActivityManager
        AccessLogger.JSP.logStart(urlWithQueryString, requestURI, arguments, TerminalSessionImpl.getOpDate());
        RestoServiceLocator.get(ActivityManager.class).startTracking(jspRequest);

        try {
            RuntimeManager runtimeManager = RestoServiceLocator.get(RuntimeManager.class);
            // JspRequestProcessingInfo tells the runtime manager whether this URI is in the
            // startup-allowed set. A ServiceUnavailableException is rethrown wrapped in a
            // ServletException.
            runtimeManager.assertStarted(new JspRequestProcessingInfo(request));
        } catch (ServiceUnavailableException e) {
            throw new ServletException(e);
        }

        // жёсткое ограничение на количество параллельных запросов
        // XXX: при ошибке не пишем в лог выход по типу запроса - оно будет произведено в методе logCompletion
        RestrictionsHandler.acquireResource(jspRequest);


        try {
            // OncePerRequestFilter marks the request as filtered before calling doFilterInternal,
            // so this re-entry passes straight on to the rest of the chain.
            super.doFilter(request, response, filterChain);
        } finally {
            // Recorded even when the chain throws, so logCompletion can time the write phase from
            // here.
            request.setAttribute("ServletUtils.writeStartNanos", System.nanoTime());
        }
    }

    private static Level getLogLevelFor(HttpServletRequest request) {
        return PAGES_FILTERED_FROM_LOG.contains(request.getRequestURI()) ? Level.TRACE : Level.DEBUG;
    }

    @Override
    public void logCompletion(@NotNull HttpServletRequest request) {
        // The status is taken first from the servlet error attribute, then from Tomcat's response
        // if the request is Tomcat's own object. A ServiceUnavailableException then overrides
        // either with its own status.
        Integer statusCode = (Integer) request.getAttribute("javax.servlet.error.status_code");

        if (statusCode == null && request instanceof Request) {
            statusCode = ((Request) request).getResponse().getStatus();
        }

        Throwable exception = (Throwable) request.getAttribute("javax.servlet.error.exception");

        if (exception instanceof ServiceUnavailableException) {
            statusCode = ((ServiceUnavailableException) exception).getStatus();
        }

        Long writeStart = (Long) request.getAttribute("ServletUtils.writeStartNanos");
        if (writeStart != null) {
            ServiceMethodCallStatistic.logWriteTime(System.nanoTime() - writeStart);
        }

        Long startTime = (Long) request.getAttribute("ServletUtils.requestStartNanos");
        // A missing start time gives a duration of 0 ms instead of an error.
        double durationMs = DateUtils.convertNanosToMillis(startTime == null ? 0L : System.nanoTime() - startTime);

        String requestURI = request.getRequestURI();

        // Throws if ActivityManager has no current request. The slot taken by acquireResource is
        // released here, which is why doFilterInternal does not release it on error.
        RequestInfo requestInfo = Objects.requireNonNull(ActivityManager.getCurrentRequestInfo());
        RestrictionsHandler.releaseResource(requestInfo);

        Level logLevel = getLogLevelFor(request);
        if (LOG.isEnabledFor(logLevel)) {
            LOG.log(logLevel, String.format("JSP request completed. Ttotal = %.2fms; %s. Path: %s", durationMs, ActivityManager.getCurrentCallInfoStatistics(), requestURI));
        }

        RestoServiceLocator.get(ActivityManager.class).finishTracking(requestInfo.getCallId(), durationMs);
        String requestName = request.getRequestURI();
        // Strips a path-parameter suffix, so "/resto/a.jsp;x=1" becomes "/resto/a.jsp" in the
        // access log.
        if (requestName != null && requestName.contains(";")) {
            requestName = StringUtils.substringBefore(requestName, ";");
        }
        AccessLogger.JSP.logCompletion(statusCode, exception, ServletHelper.getFullUrl(request), requestName, JspHelper.formatParameters(request.getParameterMap()), requestInfo.getBeginDate(), durationMs, ActivityManager.getCurrentCallInfoStatistics());
    }

    private boolean isRequestAllowedAtStartup(HttpServletRequest request) {
        String url = request.getRequestURI();
        return needAllowedUrls().contains(url);
    }

    /**
     * Synchronized, so concurrent first calls build the set once; later calls return the same set.
     * It joins the two filtered pages, the Spring bean "startupAllowedMethods" and the
     * startup-allowed methods from RestoProperties.
     */
    private synchronized Set<String> needAllowedUrls() {
        if (allowedUrls == null) {
            allowedUrls = new HashSet<>();

            this.allowedUrls = new HashSet<>(PAGES_FILTERED_FROM_LOG);

            @SuppressWarnings("unchecked") Set<String> springUrls = (Set<String>) RestoServiceLocator.getInstance().getService(Set.class, "startupAllowedMethods");
            RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
            Set<String> propertiesUrls = properties.getStartupAllowedMethods();

            allowedUrls.addAll(springUrls);
            allowedUrls.addAll(propertiesUrls);
        }
        return allowedUrls;
    }

    /**
     * Both answers come from the same membership check, so a license is required exactly when the
     * URI is not allowed at startup.
     */
    class JspRequestProcessingInfo implements RequestProcessingInfo {
        private final HttpServletRequest request;

        JspRequestProcessingInfo(HttpServletRequest request) {
            this.request = request;
        }

        @Override
        public boolean isLicenseRequired() {
            return ! isRequestAllowedAtStartup(request);
        }

        @Override
        public RequestProcessingType getProcessingType() {
            return isRequestAllowedAtStartup(request)
                ? RequestProcessingType.PROCESS_WHILE_STARTING
                : RequestProcessingType.REJECT_WHILE_STARTING;
        }

    }
}
