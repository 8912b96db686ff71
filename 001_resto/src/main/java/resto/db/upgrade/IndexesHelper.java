/*
 * Compares the indexes the database holds with those declared by the Hibernate mapping and by
 * TableIndex annotations, and returns DDL text without running it. getIndexesUpgradeScript first
 * reads the existing indexes that back no constraint, with their fill factors. It then walks each
 * entity's table and class hierarchy and emits statements for missing indexes, plus fill-factor
 * changes when forced. Last, it puts drop statements for leftover indexes on mapped tables into
 * the caller's list. The syntax for PostgreSQL or SQL Server is chosen from the connection.
 */
package resto.db.upgrade;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.model.relational.SqlStringGenerationContext;
import org.hibernate.dialect.Dialect;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Table;
import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.TableIndex;
import resto.db.TableIndexes;

/**
 * Indexes of the schema: those the mapped classes declare with {@link TableIndex} (on the class or
 * a superclass) and those of the Hibernate mapping; any other index on a mapped table is unused.
 */
public final class IndexesHelper {
    /** The longest identifier PostgreSQL keeps. */
    private static final int MAX_NAME_LENGTH = 63;

    private IndexesHelper() {
    }

    /**
     * The statements that create the declared indexes the database lacks and, when the fill factor
     * is forced, give existing ones the fill factor of their table (default
     * {@link FillFactorGroup#DEFAULT}). The statements dropping the unused indexes of mapped tables
     * go to {@code dropScripts}. Nothing is run.
     */
    @NotNull
    public static List<DdlInfo> getIndexesUpgradeScript(@NotNull Metadata metadata, @NotNull Map<String, Table> tableMappings,
                                                        @NotNull Map<String, Integer> tableFillFactors, @NotNull Dialect dialect,
                                                        @NotNull SqlStringGenerationContext context, @NotNull Connection connection,
                                                        boolean forceFillFactor, @NotNull List<DdlInfo> dropScripts) {
        boolean postgreSQL = DBUtil.isPostgreSQL(connection);
        // The indexes are read once; lookups go through IndexDescription's case-insensitive
        // equality.
        Map<IndexDescription, Integer> existing = getExistingIndexes(connection, postgreSQL);
        Set<IndexDescription> declared = new HashSet<>();
        List<DdlInfo> result = new ArrayList<>();
        for (PersistentClass entity : metadata.getEntityBindings()) {
            Table table = entity.getTable();
            // Mapping indexes only mark names as declared, so they are neither recreated nor
            // dropped; no statement is made for them.
            table.getIndexIterator().forEachRemaining(index -> declared.add(new IndexDescription(table.getName(), index.getName())));
            // Overrides are keyed by the safe-case table name; a table without one gets 90.
            int fillFactor = tableFillFactors.getOrDefault(DBUtil.toSafeCase(table.getName()), FillFactorGroup.DEFAULT.getValue());
            // getDeclaredAnnotation sees only one class, so the loop climbs to Object to collect
            // the annotations of superclasses too.
            for (Class<?> cls = entity.getMappedClass(); cls != null; cls = cls.getSuperclass()) {
                TableIndexes indexes = cls.getDeclaredAnnotation(TableIndexes.class);
                for (TableIndex index : indexes == null ? new TableIndex[0] : indexes.value()) {
                    String name = getIndexName(table.getName(), index);
                    IndexDescription description = new IndexDescription(table.getName(), name);
                    // A name already seen, whether from the mapping, another hierarchy level or
                    // another entity on the same table, yields no second statement.
                    if (!declared.add(description)) {
                        continue;
                    }
                    // A missing entry means the index is absent. An existing index changes only
                    // when forceFillFactor is set and its factor differs, for example a stored 100
                    // against the table's 90.
                    Integer current = existing.get(description);
                    if (current == null) {
                        result.add(DdlInfo.createIndex(createIndexStatement(index, name, table.getQualifiedName(context),
                                fillFactor, postgreSQL), table.getName(), name));
                    } else if (forceFillFactor && current != fillFactor) {
                        // The change is built as createIndex, so the db-skip-create-indexes
                        // patterns in DdlInfo.matchesAny apply to it as well.
                        result.add(DdlInfo.createIndex(postgreSQL
                                ? String.format("ALTER INDEX %s SET (fillfactor = %d)", name, fillFactor)
                                : String.format("ALTER INDEX %s ON %s REBUILD WITH (FILLFACTOR = %d)", name,
                                table.getQualifiedName(context), fillFactor), table.getName(), name));
                    }
                }
            }
        }
        for (IndexDescription index : existing.keySet()) {
            // Indexes on tables the mappings do not know are left alone; constraint-backing
            // indexes never reach this loop.
            if (!declared.contains(index) && tableMappings.containsKey(DBUtil.toSafeCase(index.getTableName()))) {
                // SQL Server's form names the table (an error on it is retried as a dropped constraint).
                dropScripts.add(DdlInfo.dropIndex(postgreSQL ? "DROP INDEX " + index.getIndexName()
                        : "DROP INDEX " + index, index.getTableName(), index.getIndexName()));
            }
        }
        return result;
    }

    /** The index's name, or ix_table_columns cut to what PostgreSQL keeps. */
    @NotNull
    static String getIndexName(@NotNull String table, @NotNull TableIndex index) {
        // An empty name() means a generated one. For example, table orders with columns date and
        // store gives ix_orders_date_store, and longer results are cut at 63 characters.
        return index.name().isEmpty()
                ? StringUtils.left("ix_" + table + "_" + String.join("_", index.columnNames()), MAX_NAME_LENGTH)
                : index.name();
    }

    @NotNull
    private static String createIndexStatement(@NotNull TableIndex index, @NotNull String name, @NotNull String table,
                                               int fillFactor, boolean postgreSQL) {
        // PostgreSQL uses the annotation's own column list when it gives one; otherwise both
        // vendors use columnNames.
        String columns = String.join(", ", postgreSQL && index.postgresColumnNames().length > 0
                ? index.postgresColumnNames() : index.columnNames());
        String include = index.includedColumnNames().length == 0 ? ""
                : " INCLUDE (" + String.join(", ", index.includedColumnNames()) + ")";
        String where = index.filteringCondition().isEmpty() ? "" : " WHERE " + index.filteringCondition();
        // Only the keyword's case differs between the vendors.
        String with = String.format(" WITH (%s = %d)", postgreSQL ? "fillfactor" : "FILLFACTOR", fillFactor);
        // The clause order differs: PostgreSQL takes WITH before WHERE, while SQL Server takes
        // WHERE before WITH and may also take CLUSTERED. For example, SQL Server gets CREATE
        // UNIQUE INDEX ix_a ON t (c) WHERE x > 0 WITH (FILLFACTOR = 90).
        return String.format("CREATE %s%sINDEX %s ON %s (%s)%s%s", index.unique() ? "UNIQUE " : "",
                index.clustered() && !postgreSQL ? "CLUSTERED " : "", name, table, columns, include,
                postgreSQL ? with + where : where + with);
    }

    /** The indexes of the schema that back no constraint, with their fill factors. */
    @NotNull
    private static Map<IndexDescription, Integer> getExistingIndexes(@NotNull Connection connection, boolean postgreSQL) {
        Map<IndexDescription, Integer> result = new HashMap<>();
        // For PostgreSQL, the fillfactor reloption is read after its 11-character prefix, giving
        // 90 when unset; the query covers only the current schema and skips any index a constraint
        // uses. For SQL Server, a fill_factor of 0 means the server default and is read as 100;
        // primary keys and unique constraints are skipped.
        new QueryBuilder(postgreSQL
                ? "SELECT t.relname, i.relname, COALESCE((SELECT CAST(substr(o, 12) AS int) FROM unnest(i.reloptions) o"
                + " WHERE o LIKE 'fillfactor=%'), 90) FROM pg_index x JOIN pg_class i ON i.oid = x.indexrelid"
                + " JOIN pg_class t ON t.oid = x.indrelid JOIN pg_namespace n ON n.oid = t.relnamespace"
                + " WHERE n.nspname = current_schema() AND NOT EXISTS (SELECT 1 FROM pg_constraint c"
                + " WHERE c.conindid = x.indexrelid AND c.conrelid = x.indrelid)"
                : "SELECT t.name, i.name, CASE i.fill_factor WHEN 0 THEN 100 ELSE i.fill_factor END FROM sys.indexes i"
                + " JOIN sys.tables t ON t.object_id = i.object_id"
                + " WHERE i.name IS NOT NULL AND i.is_primary_key = 0 AND i.is_unique_constraint = 0")
                .executeQuery(connection, rs -> {
                    while (rs.next()) {
                        // A row whose table and name equal an earlier one's, ignoring case,
                        // replaces it.
                        result.put(new IndexDescription(rs.getString(1), rs.getString(2)), rs.getInt(3));
                    }
                });
        return result;
    }

    /** One line per index: its name and the statement given for it. */
    @NotNull
    public static String indexesMapToString(@NotNull Map<IndexDescription, String> indexes) {
        // The lines are sorted as text, which for these lines orders them by table and then by
        // index, with case counting.
        return indexes.entrySet().stream()
                .map(entry -> entry.getKey() + ": " + entry.getValue())
                .sorted()
                .collect(Collectors.joining(System.lineSeparator()));
    }
}
