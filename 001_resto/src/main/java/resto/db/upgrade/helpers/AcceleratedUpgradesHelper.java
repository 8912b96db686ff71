/*
 * Prepares a table for a bulk upgrade script and undoes the preparation afterwards.
 * optimizeIndexes reads the table's index names through JDBC metadata, creates each declared index
 * that is missing, and returns an AffectedIndexes that records only those created indexes with
 * their DDL. restoreIndexes takes such an object: it first replays the stored DDL of any removed
 * indexes, then drops every created one, using PostgreSQL or non-PostgreSQL DROP syntax.
 * setMaxFillFactorForPostgres works on its own, reading the table's storage options from pg_class.
 */
package resto.db.upgrade.helpers;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.TableIndex;
import resto.db.upgrade.IndexDescription;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.properties.UpgradeOptions;
import resto.utils.log4j.RestoLogger;

/**
 * Prepares the tables of an {@link AcceleratedUpgrade} for the script and puts them back after it.
 */
public final class AcceleratedUpgradesHelper {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Generated index names are cut to this many characters, which is PostgreSQL's default
     * identifier length limit.
     */
    private static final int MAX_NAME_LENGTH = 63;

    private AcceleratedUpgradesHelper() {
    }

    /** Lowers the table's fill factor to the maximum if it is higher (PostgreSQL). */
    public static void setMaxFillFactorForPostgres(@NotNull Connection connection, @NotNull String table, int maxFillFactor) {
        // A maximum of 100 or more allows any fill factor, so no query is run; the default options
        // pass exactly 100.
        if (maxFillFactor >= 100) {
            return;
        }
        // pg_class keeps unquoted names in lowercase, hence the lowercased table; the table's
        // options come back joined by commas, with "" given as the fallback result.
        String options = new QueryBuilder("SELECT array_to_string(reloptions, ',') FROM pg_class WHERE relname = ?",
                table.toLowerCase(Locale.ROOT)).uniqueResult(connection, "");
        // For example, "autovacuum_enabled=false,fillfactor=90" yields "90"; when no fillfactor
        // option is set, substringAfter returns "" and so does current.
        String current = StringUtils.substringBefore(StringUtils.substringAfter(options, "fillfactor="), ",");
        // An unset fill factor means PostgreSQL's default of 100, which is above any maximum that
        // gets this far. With current 90 and maximum 80 the table is altered; with current 70 it
        // is kept.
        if (current.isEmpty() || Integer.parseInt(current) > maxFillFactor) {
            LOG.info.format("Setting fill factor of %s to %d", table, maxFillFactor);
            DBUtil.execute(connection, String.format("ALTER TABLE %s SET (fillfactor = %d)", table, maxFillFactor));
        }
    }

    /** Creates the indexes the annotation declares that the table lacks; returns them as created. */
    @NotNull
    public static AffectedIndexes optimizeIndexes(@NotNull Connection connection, @NotNull AcceleratedUpgrade annotation,
                                                  @NotNull String scriptId, @NotNull UpgradeOptions options) {
        Map<IndexDescription, String> created = new HashMap<>();
        Set<String> existing = getIndexNames(connection, annotation.table());
        for (TableIndex index : annotation.indexes()) {
            // An unnamed index on table ORDERS with columns DATE_FROM and DEPT gets
            // "ix_upg_ORDERS_DATE_FROM_DEPT", cut to 63 characters.
            String name = index.name().isEmpty()
                    ? StringUtils.left(String.join("_", "ix_upg", annotation.table(), String.join("_", index.columnNames())), MAX_NAME_LENGTH)
                    : index.name();
            // Existing names are lowercase, so the match ignores case. An index already present is
            // neither created nor recorded, so restoreIndexes will not drop it.
            if (!existing.contains(name.toLowerCase(Locale.ROOT))) {
                // A non-empty filtering condition makes a partial index through a trailing WHERE
                // clause.
                String ddl = String.format("CREATE INDEX %s ON %s (%s)%s", name, annotation.table(),
                        String.join(", ", index.columnNames()),
                        index.filteringCondition().isEmpty() ? "" : " WHERE " + index.filteringCondition());
                LOG.info.format("Upgrade script %s: %s", scriptId, ddl);
                DBUtil.execute(connection, ddl);
                // The key is recorded only after the DDL has run without an exception, so
                // restoreIndexes drops only indexes this call created.
                created.put(new IndexDescription(annotation.table(), name), ddl);
            }
        }
        // The removed map is empty because nothing is removed here. It is still a mutable HashMap
        // so that add and clear work on the result.
        return new AffectedIndexes(new HashMap<>(), created);
    }

    /** Re-creates the removed indexes and drops the created ones. */
    public static void restoreIndexes(@NotNull Connection connection, @NotNull AffectedIndexes affectedIndexes,
                                      @NotNull String scriptId) {
        // Removed indexes are re-created from their stored DDL before any created index is
        // dropped.
        affectedIndexes.getRemovedIndexes().forEach((index, ddl) -> {
            LOG.info.format("Upgrade script %s: restoring index %s", scriptId, index);
            DBUtil.execute(connection, ddl);
        });
        boolean postgreSQL = DBUtil.isPostgreSQL(connection);
        affectedIndexes.getCreatedIndexes().keySet().forEach(index -> {
            LOG.info.format("Upgrade script %s: dropping index %s", scriptId, index);
            // PostgreSQL's DROP INDEX takes only the index name; the other form names the table
            // with ON.
            DBUtil.execute(connection, postgreSQL ? "DROP INDEX " + index.getIndexName()
                    : String.format("DROP INDEX %s ON %s", index.getIndexName(), index.getTableName()));
        });
    }

    @NotNull
    private static Set<String> getIndexNames(@NotNull Connection connection, @NotNull String table) {
        Set<String> names = new HashSet<>();
        try {
            DatabaseMetaData metaData = connection.getMetaData();
            // Metadata lookups match the stored name, which on PostgreSQL is lowercase; other
            // databases get the table name as given.
            String stored = DBUtil.isPostgreSQL(connection) ? table.toLowerCase(Locale.ROOT) : table;
            // unique=false asks for all indexes, not only unique ones; approximate=true lets the
            // driver answer from cached statistics.
            try (ResultSet indexes = metaData.getIndexInfo(connection.getCatalog(), connection.getSchema(), stored, false, true)) {
                while (indexes.next()) {
                    String name = indexes.getString("INDEX_NAME");
                    // Metadata rows without an index name, such as table statistics rows, are
                    // skipped.
                    if (name != null) {
                        names.add(name.toLowerCase(Locale.ROOT));
                    }
                }
            }
        } catch (SQLException e) {
            // The checked SQLException is rethrown through RestoException, so callers do not
            // declare it.
            throw RestoException.rethrow(e);
        }
        return names;
    }
}
