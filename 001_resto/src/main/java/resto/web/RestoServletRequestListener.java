/*
 * Listener that stamps each request with start times and markers when it begins. When the request
 * ends, it hands it to the completion logger that matches the type tag a log filter stored, then
 * clears the thread's activity and logging context.
 */
package resto.web;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;

import resto.RestoException;
import resto.monitoring.activity.ActivityManager;
import resto.utils.log4j.AccessLogger;
import resto.utils.log4j.MdcUtils;

public class RestoServletRequestListener implements ServletRequestListener {
    private final RequestCompletionListener jspLogFilter;
    private final RequestCompletionListener apiLogFilter;

    /**
     * ApiLogFilter is loaded by name through reflection, and any failure is rethrown, so the
     * listener cannot be built without that class.
     */
    public RestoServletRequestListener() {
        try {
            this.jspLogFilter = new JspLogFilter();
            Class apiLogFilterClass = Class.forName("resto.api.v1.ApiLogFilter");
            this.apiLogFilter = (RequestCompletionListener) apiLogFilterClass.getConstructor().newInstance();
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
    }

    @Override
    public void requestInitialized(ServletRequestEvent servletRequestEvent) {
        HttpServletRequest request = (HttpServletRequest) servletRequestEvent.getServletRequest();
        // признак того, что запрос прошёл через этот слушатель
        request.setAttribute("RestoServletRequestListener.enabled", Boolean.TRUE);
        // ссылка на исходный объект запроса
        request.setAttribute("ServletUtils.requestRawReference", request);
        // The nanosecond stamp feeds duration measurements in the filters; the millisecond stamp
        // records wall-clock start time.
        request.setAttribute("ServletUtils.requestStartNanos", System.nanoTime());
        request.setAttribute("ServletUtils.requestStartMillis", System.currentTimeMillis());
    }

    @Override
    public void requestDestroyed(ServletRequestEvent servletRequestEvent) {
        try {
            HttpServletRequest request = (HttpServletRequest) servletRequestEvent.getServletRequest();
            // Requests that passed no log filter carry no tag and get no completion logging.
            AccessLogger accessLogger = (AccessLogger) request.getAttribute("ServletUtils.requestType");
            if (accessLogger == AccessLogger.JSP) {
                jspLogFilter.logCompletion(request);
            } else if (accessLogger == AccessLogger.API) {
                apiLogFilter.logCompletion(request);
            }
        } finally {
            // Runs even if completion logging throws, so activity thread locals and the MDC
            // context do not carry over to the next request on this thread.
            ActivityManager.clearAllThreadLocals();
            MdcUtils.forgetContext();
        }
    }
}
