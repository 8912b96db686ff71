package resto.watchdog;

import org.jetbrains.annotations.NotNull;

/** A checker identified by its class; by default it does not run while the server starts. */
public abstract class AbstractWatchDogChecker implements WatchDogChecker {
    protected boolean canRunWhileStarting;

    @NotNull
    @Override
    public String getId() {
        return getClass().getSimpleName();
    }

    @Override
    public boolean canRunWhileStarting() {
        return canRunWhileStarting;
    }
}
