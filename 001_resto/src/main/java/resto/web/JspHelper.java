/*
 * Formats servlet request parameters into one line for the log.
 */
package resto.web;

import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public final class JspHelper {
    private JspHelper() {
    }

    /** Request parameters for the log: {@code {name=value, multi=a,b}}. */
    @NotNull
    public static String formatParameters(@NotNull Map<String, String[]> parameters) {
        // Each value array is joined with commas, so name=[a,b] gives "name=a,b". An empty map
        // gives "{}".
        return parameters.entrySet().stream()
                .map(e -> e.getKey() + "=" + String.join(",", e.getValue()))
                .collect(Collectors.joining(", ", "{", "}"));
    }
}
