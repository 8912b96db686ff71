package resto.db.upgrade.updaters;

import java.sql.Connection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.utils.log4j.RestoLogger;

/**
 * Brings a column of a table to a type, fills it and makes it NOT NULL, in the script's
 * transaction: {@code new ColumnsUpdater(script).updateTable(t).column(c).makeNotNull().setType(type)
 * .fillWith(sql).whereColumnIsNull().run()}. A missing table is left alone.
 */
public class ColumnsUpdater {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final UpgradeScript script;
    private String table;
    private String column;
    private String type;
    @Nullable
    private String fillExpression;
    private boolean notNull;
    private boolean onlyWhereNull;

    public ColumnsUpdater(@NotNull UpgradeScript script) {
        this.script = script;
    }

    @NotNull
    public ColumnsUpdater updateTable(@NotNull String table) {
        this.table = table;
        return this;
    }

    @NotNull
    public ColumnsUpdater column(@NotNull String column) {
        this.column = column;
        return this;
    }

    @NotNull
    public ColumnsUpdater makeNotNull() {
        notNull = true;
        return this;
    }

    @NotNull
    public ColumnsUpdater setType(@NotNull String type) {
        this.type = type;
        return this;
    }

    /** The SQL expression the rows get (it may refer to the row's columns). */
    @NotNull
    public ColumnsUpdater fillWith(@NotNull String sqlExpression) {
        this.fillExpression = sqlExpression;
        return this;
    }

    /** Only rows where the column is NULL are filled. */
    @NotNull
    public ColumnsUpdater whereColumnIsNull() {
        onlyWhereNull = true;
        return this;
    }

    public void run() {
        Connection connection = script.getConnection();
        if (!DBUtil.tableExists(connection, table)) {
            LOG.info.format("Upgrade script %s: table %s does not exist, column %s left to the schema update",
                    script.getId(), table, column);
            return;
        }
        DBUtil.createColumnIfNotExists(connection, table, column, type);
        if (fillExpression != null) {
            int rows = DBUtil.execute(connection, String.format("UPDATE %s SET %s = %s%s", table, column, fillExpression,
                    onlyWhereNull ? String.format(" WHERE %s IS NULL", column) : ""));
            LOG.info.format("Upgrade script %s: %d rows of %s.%s filled", script.getId(), rows, table, column);
        }
        DBUtil.createOrAlterColumn(connection, table, column, type, !notNull);
    }
}
