/*
 * Immutable description of one table as a JDBC driver reports it. The name is always present,
 * while the schema and the kind may be null.
 */
package resto.db.jdbc;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A table as the JDBC driver describes it: name, schema and kind ("TABLE", "VIEW", ...).
 */
public final class JdbcTableMetadata {
    @NotNull
    private final String table;
    @Nullable
    private final String schema;
    @Nullable
    private final String type;

    public JdbcTableMetadata(@NotNull String table, @Nullable String schema, @Nullable String type) {
        this.table = table;
        this.schema = schema;
        this.type = type;
    }

    @NotNull
    public String getTable() {
        return table;
    }

    @Nullable
    public String getSchema() {
        return schema;
    }

    @Nullable
    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        // Null parts print as "null", for example "TABLE null.orders" for a table reported without
        // a schema.
        return type + " " + schema + "." + table;
    }
}
