package resto.db.upgrade;

import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Indexes of the schema.
 */
public final class IndexesHelper {
    private IndexesHelper() {
    }

    /** One line per index: its name and the statement given for it. */
    @NotNull
    public static String indexesMapToString(@NotNull Map<IndexDescription, String> indexes) {
        return indexes.entrySet().stream()
                .map(entry -> entry.getKey() + ": " + entry.getValue())
                .sorted()
                .collect(Collectors.joining(System.lineSeparator()));
    }
}
