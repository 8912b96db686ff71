package resto.utils.log4j;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One level of a {@link RestoLogger}: {@code LOG.warn.format(e, "%s", x)} formats the message only
 * when the level is enabled.
 */
public final class RestoLoggerForLevel {
    private static final String FQCN = RestoLoggerForLevel.class.getName();

    private final Logger logger;
    private final Level level;

    RestoLoggerForLevel(@NotNull Logger logger, @NotNull Level level) {
        this.logger = logger;
        this.level = level;
    }

    /** Logs {@code String.format(format, args)}; without args the text is logged as is. */
    public void format(@NotNull String format, Object... args) {
        format(null, format, args);
    }

    public void format(@Nullable Throwable e, @NotNull String format, Object... args) {
        if (logger.isEnabledFor(level)) {
            String message = args.length == 0 ? format : String.format(format, args);
            logger.log(FQCN, level, message, MdcUtils.withStacktraceWrapper(e));
        }
    }

    /** Logs the exception's message with its stack trace. */
    public void stacktrace(@NotNull Throwable e) {
        if (logger.isEnabledFor(level)) {
            logger.log(FQCN, level, e.getMessage(), MdcUtils.withStacktraceWrapper(e));
        }
    }
}
