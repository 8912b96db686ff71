/*
 * Reads every id of the table in one query, ordered by the id column, and holds them in memory. It
 * then passes them to the DocumentBatchProcessor in consecutive slices of docsInBatch ids, on the
 * caller's thread. The total is logged under the upgrade script's id before any batch runs. An
 * exception from a batch stops the remaining batches and propagates.
 */
package resto.db.splitters;

import com.google.common.collect.Lists;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.utils.log4j.RestoLogger;
import resto.db.upgrade.UpgradeScript;

/**
 * Splits the work on a table of documents into batches of their ids, in id order.
 */
public class QuerySplitterByDocuments {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final String table;
    @NotNull
    private final String idColumn;
    @NotNull
    private final UpgradeScript script;
    private int docsInBatch = 1000;

    public QuerySplitterByDocuments(@NotNull String table, @NotNull String idColumn, @NotNull UpgradeScript script) {
        this.table = table;
        this.idColumn = idColumn;
        this.script = script;
    }

    @NotNull
    public QuerySplitterByDocuments docsInBatch(int docsInBatch) {
        // The size must be positive, since Lists.partition rejects zero or a negative size once
        // splitAndProcess runs; call this before splitAndProcess.
        this.docsInBatch = docsInBatch;
        return this;
    }

    public void splitAndProcess(@NotNull Connection connection, @NotNull DocumentBatchProcessor processor) throws Exception {
        List<Guid> ids = new ArrayList<>();
        // The table and column names are put into the text as given, not bound as parameters.
        new QueryBuilder(String.format("SELECT %s FROM %s ORDER BY %s", idColumn, table, idColumn))
                .executeQuery(connection, resultSet -> {
                    while (resultSet.next()) {
                        ids.add(DBUtil.getGuid(resultSet, idColumn, connection));
                    }
                });
        LOG.info.format("Upgrade script %s: %d documents of %s", script.getId(), ids.size(), table);
        // With 2500 ids and the default size, the batches hold 1000, 1000 and 500 ids; a table
        // with no rows gets no call.
        for (List<Guid> batch : Lists.partition(ids, docsInBatch)) {
            processor.processBatch(batch);
        }
    }
}
