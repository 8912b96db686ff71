package resto.utils.profiling;

import org.jetbrains.annotations.NotNull;

import resto.utils.log4j.RestoLogger;

/**
 * Times a named operation and logs how long it took at debug level.
 */
public final class Profiler {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final String name;

    public Profiler(@NotNull String name) {
        this.name = name;
    }

    /** The start stamp to pass to {@link #end}. */
    public long begin() {
        return System.nanoTime();
    }

    public void end(long start) {
        LOG.debug.format("'%s' took %.1f ms", name, (System.nanoTime() - start) / 1_000_000.0);
    }
}
