package resto.web;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

/** Finishes the tracking and logging of a request when it is destroyed (see RestoServletRequestListener). */
public interface RequestCompletionListener {
    void logCompletion(@NotNull HttpServletRequest request);
}
