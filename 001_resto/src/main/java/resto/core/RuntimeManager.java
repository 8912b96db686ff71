package resto.core;

import org.jetbrains.annotations.NotNull;

import resto.web.ServiceUnavailableException;

/** The server's life cycle as the rest of the code sees it: starting, started, stopping. */
public interface RuntimeManager {
    /** @throws resto.RestoException once the server is shutting down, to end long work early */
    void assertWorking();

    /** Runs {@code listener} when the server shuts down; listeners run in reverse order of adding. */
    void addShutdownListener(@NotNull Runnable listener);

    /**
     * Refuses a request the server cannot serve now: while stopping, while starting unless the
     * request may run then, and, if the request needs a licence, when the licence check fails.
     */
    void assertStarted(@NotNull RequestProcessingInfo request) throws ServiceUnavailableException;
}
