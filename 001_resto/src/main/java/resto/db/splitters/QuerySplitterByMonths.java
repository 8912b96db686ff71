package resto.db.splitters;

import java.sql.Connection;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.utils.log4j.RestoLogger;

/**
 * Splits the work on a table into calendar months of its date column, from the month of the
 * earliest row to that of the latest, so that each statement touches a bounded part of the table.
 */
public class QuerySplitterByMonths {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final String table;
    @NotNull
    private final String dateColumn;
    @NotNull
    private final UpgradeScript script;

    public QuerySplitterByMonths(@NotNull String table, @NotNull String dateColumn, @NotNull UpgradeScript script) {
        this.table = table;
        this.dateColumn = dateColumn;
        this.script = script;
    }

    public void splitAndProcess(@NotNull Connection connection, @NotNull PeriodBatchProcessor processor) throws Exception {
        List<Object[]> range = DBUtil.executeQuery(connection,
                String.format("SELECT MIN(%s), MAX(%s) FROM %s", dateColumn, dateColumn, table));
        if (range.isEmpty() || range.get(0)[0] == null) {
            return;
        }
        LocalDate last = ((Timestamp) range.get(0)[1]).toLocalDateTime().toLocalDate();
        for (LocalDate from = ((Timestamp) range.get(0)[0]).toLocalDateTime().toLocalDate().withDayOfMonth(1);
             !from.isAfter(last); from = from.plusMonths(1)) {
            LOG.debug.format("Upgrade script %s: %s from %s", script.getId(), table, from);
            processor.processBatch(from, from.plusMonths(1));
        }
    }
}
