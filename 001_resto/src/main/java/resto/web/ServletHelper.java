package resto.web;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

public final class ServletHelper {
    private ServletHelper() {
    }

    /** The URL of the request with its query string. */
    @NotNull
    public static String getFullUrl(@NotNull HttpServletRequest request) {
        String query = request.getQueryString();
        return query == null ? request.getRequestURL().toString() : request.getRequestURL() + "?" + query;
    }
}
