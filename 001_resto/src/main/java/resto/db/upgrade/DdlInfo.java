package resto.db.upgrade;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One schema change statement of the upgrade, with the table (lower case) and, for index
 * statements, the index it touches.
 */
public class DdlInfo {
    @NotNull
    private final String ddl;
    @Nullable
    private final String tableName;
    @Nullable
    private final String indexName;
    private final boolean createIndex;
    private final boolean dropIndex;

    private DdlInfo(@NotNull String ddl, @Nullable String tableName, @Nullable String indexName,
                    boolean createIndex, boolean dropIndex) {
        this.ddl = ddl;
        this.tableName = tableName == null ? null : tableName.toLowerCase(Locale.ROOT);
        this.indexName = indexName;
        this.createIndex = createIndex;
        this.dropIndex = dropIndex;
    }

    /** A statement on a table (or on none) that is no index statement. */
    public DdlInfo(@NotNull String ddl, @Nullable String tableName) {
        this(ddl, tableName, null, false, false);
    }

    @NotNull
    public static DdlInfo createIndex(@NotNull String ddl, @NotNull String tableName, @NotNull String indexName) {
        return new DdlInfo(ddl, tableName, indexName, true, false);
    }

    @NotNull
    public static DdlInfo dropIndex(@NotNull String ddl, @NotNull String tableName, @NotNull String indexName) {
        return new DdlInfo(ddl, tableName, indexName, false, true);
    }

    @NotNull
    public String getDdl() {
        return ddl;
    }

    @Nullable
    public String getTableName() {
        return tableName;
    }

    @Nullable
    public String getIndexName() {
        return indexName;
    }

    public boolean isDropIndex() {
        return dropIndex;
    }

    /**
     * What in the settings keeps this statement from running, or null if it may run: index
     * statements are all skipped with db-create-indexes=false; otherwise creating an index is skipped
     * when its name matches a db-skip-create-indexes pattern, dropping one when it matches a
     * db-skip-delete-indexes pattern. Patterns compare without case, {@code *} standing for any
     * text.
     */
    @Nullable
    public String matchesAny(boolean createIndexes, @NotNull List<String> skipCreate, @NotNull List<String> skipDelete) {
        if (!createIndex && !dropIndex) {
            return null;
        }
        if (!createIndexes) {
            return "db-create-indexes=false";
        }
        for (String pattern : createIndex ? skipCreate : skipDelete) {
            if (indexName != null && matches(pattern, indexName)) {
                return pattern;
            }
        }
        return null;
    }

    private static boolean matches(@NotNull String pattern, @NotNull String name) {
        String regex = Arrays.stream(pattern.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(name).matches();
    }

    /** Statements are the same when their text is (the upgrade logs each skipped one once). */
    @Override
    public boolean equals(Object o) {
        return o instanceof DdlInfo && ddl.equals(((DdlInfo) o).ddl);
    }

    @Override
    public int hashCode() {
        return ddl.hashCode();
    }

    @Override
    public String toString() {
        return ddl;
    }
}
