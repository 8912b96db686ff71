/*
 * The factories return the exception rather than throw it, so the compiler sees the throw at the
 * call site. Messages go through the shared private format helper.
 */
package resto.utils;

import org.jetbrains.annotations.NotNull;

/** Builds standard exceptions with {@code String.format} messages, for {@code throw Exceptions.x(...)}. */
public final class Exceptions {
    private Exceptions() {
    }

    @NotNull
    public static IllegalArgumentException illegalArgument() {
        return new IllegalArgumentException();
    }

    @NotNull
    public static IllegalArgumentException illegalArgument(@NotNull String format, Object... args) {
        return new IllegalArgumentException(format(format, args));
    }

    @NotNull
    public static IllegalStateException illegalState() {
        return new IllegalStateException();
    }

    @NotNull
    public static IllegalStateException illegalState(@NotNull String format, Object... args) {
        return new IllegalStateException(format(format, args));
    }

    private static String format(String format, Object... args) {
        // Without arguments the text is used as is, so a message like "100%" does not make
        // String.format throw.
        return args.length == 0 ? format : String.format(format, args);
    }
}
