package resto.server;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.watchdog.CheckResult;
import resto.watchdog.SystemWatchDog;

/** Server-wide operations. */
public final class SystemService {
    private SystemService() {
    }

    /** The watchdog's problems due to be shown to the user of the current call. */
    @NotNull
    public static Collection<CheckResult> getWatchdogCheckResults() {
        return RestoServiceLocator.get(SystemWatchDog.class)
                .getResultsForUser(TerminalSessionImpl.getUserSafe(), TerminalSessionImpl.getOpDate());
    }
}
