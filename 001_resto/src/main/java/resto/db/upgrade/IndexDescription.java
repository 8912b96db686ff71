/*
 * Identifies an index for set and map lookups, so that names read from the database match those
 * built from the mapping whatever their letter case. The getters and toString keep the spelling
 * they were given.
 */
package resto.db.upgrade;

import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * An index by its table and name (both compared without case, as the vendors treat unquoted
 * names).
 */
public final class IndexDescription {
    @NotNull
    private final String tableName;
    @NotNull
    private final String indexName;

    public IndexDescription(@NotNull String tableName, @NotNull String indexName) {
        this.tableName = tableName;
        this.indexName = indexName;
    }

    @NotNull
    public String getTableName() {
        return tableName;
    }

    @NotNull
    public String getIndexName() {
        return indexName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IndexDescription
                && tableName.equalsIgnoreCase(((IndexDescription) o).tableName)
                && indexName.equalsIgnoreCase(((IndexDescription) o).indexName);
    }

    @Override
    public int hashCode() {
        // Lower-casing with the root locale agrees with equalsIgnoreCase for ASCII names, so
        // Orders.IX_A and orders.ix_a hash alike.
        return Objects.hash(tableName.toLowerCase(Locale.ROOT), indexName.toLowerCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        // Table.index is the form that SQL Server's DROP INDEX takes.
        return tableName + "." + indexName;
    }
}
