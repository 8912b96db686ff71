package resto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The server's general unchecked exception, with helpers to build messages and to inspect cause
 * chains.
 */
public class RestoException extends RuntimeException {
    public RestoException(String message) {
        super(message);
    }

    public RestoException(String message, @Nullable Throwable cause) {
        super(message, cause);
    }

    /** The message is {@code String.format(format, args)}; without args the text is taken as is. */
    @NotNull
    public static RestoException format(@NotNull String format, Object... args) {
        return new RestoException(formatMessage(format, args));
    }

    /** Starts an exception that carries {@code cause}; finish it with {@link Wrapper#format}. */
    @NotNull
    public static Wrapper wrap(@Nullable Throwable cause) {
        return new Wrapper(cause);
    }

    /**
     * For {@code throw RestoException.rethrow(e)}: unchecked exceptions and errors go on unchanged,
     * checked ones are wrapped.
     */
    @NotNull
    public static RuntimeException rethrow(@NotNull Throwable e) {
        if (e instanceof Error) {
            throw (Error) e;
        }
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        return new RestoException(e.toString(), e);
    }

    /** The first throwable of the given type in the chain of {@code e} and its causes, or null. */
    @Nullable
    public static <T extends Throwable> T getCauseOfType(@Nullable Throwable e, @NotNull Class<T> type) {
        for (Throwable t : chain(e)) {
            if (type.isInstance(t)) {
                return type.cast(t);
            }
        }
        return null;
    }

    public static boolean hasCauseOfType(@Nullable Throwable e, @NotNull Class<? extends Throwable> type) {
        return getCauseOfType(e, type) != null;
    }

    /** The distinct messages of {@code e} and its causes, outermost first. */
    @NotNull
    public static String getAllCausesMessage(@NotNull String delimiter, @Nullable Throwable e) {
        List<String> messages = new ArrayList<>();
        for (Throwable t : chain(e)) {
            String message = t.getMessage() != null ? t.getMessage() : t.getClass().getName();
            if (!messages.contains(message)) {
                messages.add(message);
            }
        }
        return String.join(delimiter, messages);
    }

    static String formatMessage(@NotNull String format, Object... args) {
        return args == null || args.length == 0 ? format : String.format(format, args);
    }

    /** The cause chain, stopping at a cycle. */
    private static List<Throwable> chain(@Nullable Throwable e) {
        List<Throwable> result = new ArrayList<>();
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable t = e; t != null && seen.add(t); t = t.getCause()) {
            result.add(t);
        }
        return result;
    }

    public static final class Wrapper {
        @Nullable
        private final Throwable cause;

        private Wrapper(@Nullable Throwable cause) {
            this.cause = cause;
        }

        @NotNull
        public RestoException format(@NotNull String format, Object... args) {
            return new RestoException(formatMessage(format, args), cause);
        }
    }
}
