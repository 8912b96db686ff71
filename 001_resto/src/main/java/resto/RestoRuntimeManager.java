/*
 * Tracks the server's lifecycle in a volatile state that never goes back: STARTING can become
 * STARTED, and either can become STOPPING. assertWorking rejects any work once the server is
 * stopping. assertStarted turns the state and the licence check into a 503 or 403 error for a
 * request. Listeners added with addShutdownListener run when shutdown is called, the newest first.
 */
package resto;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.BooleanSupplier;

import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

import resto.core.RequestProcessingInfo;
import resto.core.RequestProcessingType;
import resto.core.RuntimeManager;
import resto.utils.ShutdownLogHelper;
import resto.web.ServiceUnavailableException;

/** The server's {@link RuntimeManager}: the start marks it started, the shutdown hook shuts it down. */
public class RestoRuntimeManager implements RuntimeManager {
    private enum State { STARTING, STARTED, STOPPING }

    private volatile State state = State.STARTING;
    private final Deque<Runnable> shutdownListeners = new ConcurrentLinkedDeque<>();
    /** Asks the licence service whether the server is licensed; until the start sets it, nothing is. */
    private volatile BooleanSupplier licenseCheck = () -> false;

    public boolean isStarted() {
        return state == State.STARTED;
    }

    public void setStarted() {
        // Changes only from STARTING, so a call made after shutdown cannot set the server back to
        // started.
        if (state == State.STARTING) {
            state = State.STARTED;
        }
    }

    public void setLicenseCheck(@NotNull BooleanSupplier licenseCheck) {
        this.licenseCheck = licenseCheck;
    }

    /** Marks the server stopping and runs the shutdown listeners once; a failing listener does not stop the others. */
    public void shutdown() {
        state = State.STOPPING;
        // pollLast removes each listener before running it, newest first. A second shutdown call
        // therefore finds nothing left, and concurrent callers never run the same listener twice.
        for (Runnable listener; (listener = shutdownListeners.pollLast()) != null; ) {
            try {
                listener.run();
            } catch (RuntimeException | Error e) {
                ShutdownLogHelper.logShutdown("Shutdown listener failed: " + e);
            }
        }
    }

    @Override
    public void assertWorking() {
        if (state == State.STOPPING) {
            throw RestoException.format("Server is shutting down");
        }
    }

    @Override
    public void addShutdownListener(@NotNull Runnable listener) {
        shutdownListeners.add(listener);
    }

    @Override
    public void assertStarted(@NotNull RequestProcessingInfo request) throws ServiceUnavailableException {
        // The state is read once into a local, so every check below sees the same value even if
        // shutdown runs at the same time.
        State current = state;
        if (current == State.STOPPING) {
            throw new ServiceUnavailableException(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Server is shutting down");
        }
        if (current == State.STARTING && request.getProcessingType() == RequestProcessingType.REJECT_WHILE_STARTING) {
            throw new ServiceUnavailableException(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Server is starting");
        }
        // Applies while starting as well as once started, for requests that are not rejected
        // during startup. Until setLicenseCheck is called, the default supplier answers false, so
        // every request that needs a licence gets 403.
        if (request.isLicenseRequired() && !licenseCheck.getAsBoolean()) {
            throw new ServiceUnavailableException(HttpServletResponse.SC_FORBIDDEN, "Server is not licensed");
        }
    }
}
