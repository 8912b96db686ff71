/*
 * Runs when an API request completes. It frees the restriction slot held by the current call, and
 * measures the time since the start stamp stored on the request. It then ends activity tracking
 * with that duration and writes the access-log line, in that order.
 */
package resto.api.v1;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.monitoring.activity.ActivityManager;
import resto.monitoring.activity.RequestInfo;
import resto.rpc.RestrictionsHandler;
import resto.utils.DateUtils;
import resto.utils.log4j.AccessLogger;
import resto.web.RequestCompletionListener;
import resto.web.ServletHelper;

/**
 * Finishes a request of the REST API (marked {@link AccessLogger#API} by its filter): frees its
 * slot, ends its tracking and writes its completion line.
 */
public class ApiLogFilter implements RequestCompletionListener {
    @Override
    public void logCompletion(@NotNull HttpServletRequest request) {
        // Throws NullPointerException if no request info is bound to the current thread, before
        // any slot is released.
        RequestInfo requestInfo = Objects.requireNonNull(ActivityManager.getCurrentRequestInfo());
        RestrictionsHandler.releaseResource(requestInfo);
        Long startTime = (Long) request.getAttribute("ServletUtils.requestStartNanos");
        // A missing start attribute gives a duration of 0 ms instead of a failure.
        double durationMs = DateUtils.convertNanosToMillis(startTime == null ? 0L : System.nanoTime() - startTime);
        RestoServiceLocator.get(ActivityManager.class).finishTracking(requestInfo.getCallId(), durationMs);
        AccessLogger.API.logCompletion(null, (Throwable) request.getAttribute("javax.servlet.error.exception"),
                ServletHelper.getFullUrl(request), requestInfo.getRequestName(), requestInfo::formatArguments,
                requestInfo.getBeginDate(), durationMs, ActivityManager.getCurrentCallInfoStatistics());
    }
}
