package resto.web;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;

/**
 * A servlet of the server: GET and POST go to {@link #process}. Requests named in the start-up
 * allowed methods (the bean "startupAllowedMethods" and the setting {@code startup-allowed-methods},
 * as "service.method") need neither a user nor a licence.
 */
public abstract class RestoServlet extends HttpServlet {
    protected abstract void process(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        process(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        process(request, response);
    }

    /** Whether the request must log in; the others run without a session. */
    protected boolean isAuthorizedRequest(@NotNull HttpServletRequest request) {
        return !isNotLicensedRequest(request);
    }

    /** Whether the request is served even without a licence and while the watchdog holds a fatal problem. */
    public static boolean isNotLicensedRequest(@NotNull HttpServletRequest request) {
        String pathInfo = request.getPathInfo();
        if (pathInfo == null) {
            return false;
        }
        @SuppressWarnings("unchecked")
        Set<String> allowed = new HashSet<>((Set<String>) RestoServiceLocator.getInstance().getService(Set.class, "startupAllowedMethods"));
        allowed.addAll(RestoServiceLocator.get(RestoProperties.class).getStartupAllowedMethods());
        return allowed.contains(pathInfo.substring(1) + "." + request.getParameter("methodName"));
    }
}
