/*
 * Wraps a log4j Logger with two call forms: plain level methods that all go through log, and six
 * RestoLoggerForLevel fields bound to the same Logger for formatted messages. Every path checks
 * the level first and passes a fully qualified class name, so log4j reports the caller's location
 * rather than this wrapper's. The same paths hand any throwable to MdcUtils, which marks it with
 * the current request's stacktrace wrapper.
 */
package resto.utils.log4j;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The server's logger on log4j. Two call forms: plain {@code LOG.debug("...")} /
 * {@code LOG.warn(msg, e)}, and formatting {@code LOG.debug.format("%s", x)} /
 * {@code LOG.warn.format(e, "%s", x)} / {@code LOG.error.stacktrace(e)} through the level fields.
 */
public final class RestoLogger {
    private static final String FQCN = RestoLogger.class.getName();
    /**
     * RETAIN_CLASS_REFERENCE is required by getCallerClass, which throws
     * UnsupportedOperationException without it.
     */
    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private final Logger logger;

    public final RestoLoggerForLevel trace;
    public final RestoLoggerForLevel debug;
    public final RestoLoggerForLevel info;
    public final RestoLoggerForLevel warn;
    public final RestoLoggerForLevel error;
    public final RestoLoggerForLevel fatal;

    private RestoLogger(@NotNull Logger logger) {
        this.logger = logger;
        trace = new RestoLoggerForLevel(logger, Level.TRACE);
        debug = new RestoLoggerForLevel(logger, Level.DEBUG);
        info = new RestoLoggerForLevel(logger, Level.INFO);
        warn = new RestoLoggerForLevel(logger, Level.WARN);
        error = new RestoLoggerForLevel(logger, Level.ERROR);
        fatal = new RestoLoggerForLevel(logger, Level.FATAL);
    }

    /** The logger named after the calling class. */
    @NotNull
    public static RestoLogger getLogger() {
        // getCallerClass returns the class that called this method, so a static field initialised
        // with getLogger() is named after its declaring class.
        return getLogger(WALKER.getCallerClass());
    }

    @NotNull
    public static RestoLogger getLogger(@NotNull Class<?> cls) {
        return getLogger(cls.getName());
    }

    @NotNull
    public static RestoLogger getLogger(@NotNull String name) {
        // Each call builds a new wrapper, but log4j hands back the same Logger for the same name,
        // so the wrappers share its level and appenders.
        return new RestoLogger(Logger.getLogger(name));
    }

    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    public boolean isEnabledFor(@NotNull Priority level) {
        return logger.isEnabledFor(level);
    }

    public void log(@NotNull Priority level, @Nullable Object message) {
        log(level, message, null);
    }

    public void log(@NotNull Priority level, @Nullable Object message, @Nullable Throwable e) {
        // The check comes first so that a disabled level never adds the request wrapper to e as a
        // suppressed exception.
        if (logger.isEnabledFor(level)) {
            logger.log(FQCN, level, message, MdcUtils.withStacktraceWrapper(e));
        }
    }

    public void trace(@Nullable Object message) {
        log(Level.TRACE, message, null);
    }

    public void trace(@Nullable Object message, @Nullable Throwable e) {
        log(Level.TRACE, message, e);
    }

    public void debug(@Nullable Object message) {
        log(Level.DEBUG, message, null);
    }

    public void debug(@Nullable Object message, @Nullable Throwable e) {
        log(Level.DEBUG, message, e);
    }

    public void info(@Nullable Object message) {
        log(Level.INFO, message, null);
    }

    public void info(@Nullable Object message, @Nullable Throwable e) {
        log(Level.INFO, message, e);
    }

    public void warn(@Nullable Object message) {
        log(Level.WARN, message, null);
    }

    public void warn(@Nullable Object message, @Nullable Throwable e) {
        log(Level.WARN, message, e);
    }

    /**
     * error and fatal take only the message-and-throwable form; a message without a throwable goes
     * through log(Level.ERROR, message) or error.format.
     */
    public void error(@Nullable Object message, @Nullable Throwable e) {
        log(Level.ERROR, message, e);
    }

    public void fatal(@Nullable Object message, @Nullable Throwable e) {
        log(Level.FATAL, message, e);
    }
}
