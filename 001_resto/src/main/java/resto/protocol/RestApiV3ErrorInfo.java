package resto.protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects the errors and warnings of a REST API (v3) request while it is checked. Each instance
 * stands for one element of the request (its path); the instances made for nested elements share
 * the lists of the one they came from.
 */
public class RestApiV3ErrorInfo {
    @NotNull
    private final String xPath;
    @NotNull
    private final List<RestApiError> errors;
    @NotNull
    private final List<RestApiError> warnings;

    private RestApiV3ErrorInfo(@NotNull String xPath, @NotNull List<RestApiError> errors, @NotNull List<RestApiError> warnings) {
        this.xPath = xPath;
        this.errors = errors;
        this.warnings = warnings;
    }

    /** A new collection for the request element at the path. */
    @NotNull
    public static RestApiV3ErrorInfo instance(@NotNull String xPath) {
        return new RestApiV3ErrorInfo(xPath, new ArrayList<>(), new ArrayList<>());
    }

    /** The collection for item {@code index} of the list {@code field} of this element. */
    @NotNull
    public RestApiV3ErrorInfo array(@NotNull String field, int index) {
        return new RestApiV3ErrorInfo(pathOf(field) + "[" + index + "]", errors, warnings);
    }

    /** Adds the error the function makes for the path of {@code field} (null: this element itself). */
    public void error(@Nullable String field, @NotNull Function<String, RestApiError> error) {
        errors.add(error.apply(pathOf(field)));
    }

    public void warn(@Nullable String field, @NotNull Function<String, RestApiError> warning) {
        warnings.add(warning.apply(pathOf(field)));
    }

    @NotNull
    public List<RestApiError> getErrors() {
        return errors;
    }

    @NotNull
    public List<RestApiError> getWarnings() {
        return warnings;
    }

    @NotNull
    public String getxPath() {
        return xPath;
    }

    @NotNull
    private String pathOf(@Nullable String field) {
        return field == null ? xPath : xPath + "/" + field;
    }
}
