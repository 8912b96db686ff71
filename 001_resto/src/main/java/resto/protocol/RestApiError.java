package resto.protocol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An error or a warning that a REST API (v3) call answers with, tied to the part of the request it concerns. */
public class RestApiError {
    /** Where the problem was found: the back office's own checks. */
    private static final String SOURCE_BACK = "back";

    @NotNull
    private final String source;
    private final boolean warning;
    /** The path of the request element at fault, e.g. {@code /product/modifiers[0]/minimumAmount}. */
    @Nullable
    private final String xPath;
    @Nullable
    private String message;

    private RestApiError(@NotNull String source, boolean warning, @Nullable String xPath) {
        this.source = source;
        this.warning = warning;
        this.xPath = xPath;
    }

    /** An error found by the back office's checks. */
    @NotNull
    public static RestApiError back(@Nullable String xPath) {
        return new RestApiError(SOURCE_BACK, false, xPath);
    }

    /** A warning found by the back office's checks. */
    @NotNull
    public static RestApiError backWarn(@Nullable String xPath) {
        return new RestApiError(SOURCE_BACK, true, xPath);
    }

    /** Sets the text ({@link String#format} of the arguments) and returns this error. */
    @NotNull
    public RestApiError format(@NotNull String format, Object... args) {
        message = String.format(format, args);
        return this;
    }

    @Override
    public String toString() {
        return (warning ? "warning" : "error") + " (" + source + ") at " + xPath + ": " + message;
    }
}
