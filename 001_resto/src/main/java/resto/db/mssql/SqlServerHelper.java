package resto.db.mssql;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.DbShrinkInfo;
import resto.db.DbVendor;
import resto.db.QueryBuilder;
import resto.db.datasource.RestoDataSource;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TypedCriteria;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/**
 * Statements on the database as a whole, mostly SQL Server ones (files, options, shrinking, index
 * rebuilds); on PostgreSQL those answer "not supported", as the callers do for its other SQL
 * Server-only features. Names and paths that T-SQL takes only as literals are quoted here.
 */
public final class SqlServerHelper {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private SqlServerHelper() {
    }

    @NotNull
    public static DbVendor getDbVendor() {
        return RestoServiceLocator.get(SQLServerConnectionProperties.class).getDbVendor();
    }

    public static boolean dbExists(@NotNull Connection masterConnection, @NotNull String databaseName) {
        String sql = DBUtil.isPostgreSQL(masterConnection) ? "SELECT COUNT(*) FROM pg_database WHERE datname = ?"
                : "SELECT COUNT(*) FROM sys.databases WHERE name = ?";
        return new QueryBuilder(sql, databaseName).<Number>uniqueResult(masterConnection, 0).intValue() > 0;
    }

    /** SQL Server puts the files at the given paths when both are known, else at its defaults. */
    public static void createNewDatabase(@NotNull Connection masterConnection, @NotNull String databaseName,
                                         @Nullable File mdfPath, @Nullable File ldfPath) {
        LOG.info.format("Creating database %s", databaseName);
        if (DBUtil.isPostgreSQL(masterConnection)) {
            DBUtil.execute(masterConnection, "CREATE DATABASE \"" + databaseName.replace("\"", "\"\"") + '"');
        } else if (mdfPath != null && ldfPath != null) {
            DBUtil.execute(masterConnection, String.format("CREATE DATABASE %s ON PRIMARY (NAME = %s, FILENAME = %s)"
                            + " LOG ON (NAME = %s, FILENAME = %s)", quote(databaseName), literal(databaseName),
                    literal(mdfPath.getPath()), literal(databaseName + "_log"), literal(ldfPath.getPath())));
        } else {
            DBUtil.execute(masterConnection, "CREATE DATABASE " + quote(databaseName));
        }
    }

    public static void attachDatabase(@NotNull Connection masterConnection, @NotNull String databaseName,
                                      @NotNull File mdfPath, @NotNull File ldfPath) {
        assertSqlServer(masterConnection);
        DBUtil.execute(masterConnection, String.format("CREATE DATABASE %s ON (FILENAME = %s), (FILENAME = %s) FOR ATTACH",
                quote(databaseName), literal(mdfPath.getPath()), literal(ldfPath.getPath())));
    }

    /** Restores the backup into a database of that name, its data and log files moved to the paths given. */
    public static void restoreDemoDatabaseBak(@NotNull Connection masterConnection, @NotNull String databaseName,
                                              @NotNull File bakFile, @NotNull File mdfPath, @NotNull File ldfPath) {
        assertSqlServer(masterConnection);
        List<Object> params = new ArrayList<>(List.of(databaseName, bakFile.getPath()));
        StringBuilder moves = new StringBuilder();
        new QueryBuilder("RESTORE FILELISTONLY FROM DISK = ?", bakFile.getPath()).executeQuery(masterConnection, rs -> {
            while (rs.next()) {
                moves.append(", MOVE ? TO ?");
                params.add(rs.getString("LogicalName"));
                params.add(("L".equals(rs.getString("Type")) ? ldfPath : mdfPath).getPath());
            }
        });
        new QueryBuilder("RESTORE DATABASE ? FROM DISK = ? WITH REPLACE" + moves, params.toArray()).execute(masterConnection);
    }

    public static void enableReadCommittedSnapshot(@NotNull Connection masterConnection, @NotNull String databaseName) {
        alterDatabase(masterConnection, databaseName, "SET READ_COMMITTED_SNAPSHOT ON WITH ROLLBACK IMMEDIATE");
    }

    public static void disableAutoShrink(@NotNull Connection masterConnection, @NotNull String databaseName) {
        alterDatabase(masterConnection, databaseName, "SET AUTO_SHRINK OFF");
    }

    public static void disableAutoClose(@NotNull Connection masterConnection, @NotNull String databaseName) {
        alterDatabase(masterConnection, databaseName, "SET AUTO_CLOSE OFF");
    }

    /** @param rollbackImmediate roll back the other users' transactions instead of waiting for them */
    public static void setSingleUserMode(@NotNull Connection masterConnection, @NotNull String databaseName,
                                         boolean rollbackImmediate) {
        alterDatabase(masterConnection, databaseName, rollbackImmediate ? "SET SINGLE_USER WITH ROLLBACK IMMEDIATE" : "SET SINGLE_USER");
    }

    public static void setMultiUserMode(@NotNull Connection masterConnection, @NotNull String databaseName) {
        alterDatabase(masterConnection, databaseName, "SET MULTI_USER");
    }

    /** Shrinks the user database and records when. */
    public static void shrinkDb() {
        String databaseName = RestoServiceLocator.get(SQLServerConnectionProperties.class).getUserDbName();
        DBUtil.runInAutoCommitModeUnchecked(RestoDataSource.USER_CONNECTION, connection -> {
            assertSqlServer(connection);
            DBUtil.execute(connection, String.format("DBCC SHRINKDATABASE (%s)", quote(databaseName)));
        });
        HibernateSession.exec(() -> TypedCriteria.forClass(DbShrinkInfo.class).list()
                .forEach(info -> info.setLastShrinkDate(new Date())));
    }

    /** Megabytes the data of the database takes. */
    public static long getUsedDatabaseDataFileSize(@NotNull Connection connection, @NotNull String databaseName) {
        if (DBUtil.isPostgreSQL(connection)) {
            return new QueryBuilder("SELECT pg_database_size(?) / 1048576", databaseName).<Number>uniqueResult(connection, 0).longValue();
        }
        return new QueryBuilder(String.format("USE %s; SELECT SUM(CAST(FILEPROPERTY(name, 'SpaceUsed') AS bigint)) * 8 / 1024"
                + " FROM sys.database_files WHERE type = 0", quote(databaseName))).<Number>uniqueResult(connection, 0).longValue();
    }

    /** The primary data file, as a path on the database server; null when not found. */
    @Nullable
    public static File getDatabaseDataFile(@NotNull Connection masterConnection, @NotNull String databaseName) {
        assertSqlServer(masterConnection);
        String path = new QueryBuilder("SELECT TOP 1 physical_name FROM sys.master_files WHERE database_id = DB_ID(?)"
                + " AND type = 0 ORDER BY file_id", databaseName).uniqueResult(masterConnection, null);
        return path == null ? null : new File(path);
    }

    /**
     * Rebuilds the fragmented indexes of the user database, most fragmented first (SQL Server).
     *
     * @param divider              rebuild an index when at least 1/divider of it is fragmented; 0: every index
     * @param minSizeBytes         skip smaller indexes
     * @param durationLimitSoftSec start no rebuild after so many seconds (the running one ends); 0: no limit
     */
    public static void performRebuildIndexes(int divider, int minSizeBytes, int durationLimitSoftSec) {
        DBUtil.runInAutoCommitModeUnchecked(RestoDataSource.USER_CONNECTION, connection -> {
            assertSqlServer(connection);
            rebuild(connection, new QueryBuilder("SELECT 'ALTER INDEX ' + QUOTENAME(i.name) + ' ON ' + QUOTENAME(s.name)"
                    + " + '.' + QUOTENAME(o.name) + ' REBUILD', ps.avg_fragmentation_in_percent"
                    + " FROM sys.dm_db_index_physical_stats(DB_ID(), NULL, NULL, NULL, 'LIMITED') ps"
                    + " JOIN sys.indexes i ON i.object_id = ps.object_id AND i.index_id = ps.index_id"
                    + " JOIN sys.objects o ON o.object_id = i.object_id JOIN sys.schemas s ON s.schema_id = o.schema_id"
                    + " WHERE i.name IS NOT NULL AND o.type = 'U' AND ps.page_count * 8192 >= ?"
                    + " ORDER BY ps.avg_fragmentation_in_percent DESC", minSizeBytes), divider, durationLimitSoftSec);
        });
    }

    /**
     * Rewrites the tables (and their indexes) of the user database with the most free and dead
     * space first (PostgreSQL, measured with pgstattuple); the parameters as for
     * {@link #performRebuildIndexes}, the share being that of unused space.
     */
    public static void performRebuildTables(int divider, int minSizeBytes, int durationLimitSoftSec) {
        DBUtil.runInAutoCommitModeUnchecked(RestoDataSource.USER_CONNECTION, connection -> {
            if (!DBUtil.isPostgreSQL(connection)) {
                throw RestoException.format("Not supported for %s", getDbVendor());
            }
            rebuild(connection, new QueryBuilder("SELECT 'VACUUM FULL ' || quote_ident(c.relname),"
                    + " s.approx_free_percent + s.dead_tuple_percent FROM pg_class c"
                    + " JOIN pg_namespace n ON n.oid = c.relnamespace CROSS JOIN LATERAL pgstattuple_approx(c.oid) s"
                    + " WHERE c.relkind = 'r' AND n.nspname = current_schema() AND pg_total_relation_size(c.oid) >= ?"
                    + " ORDER BY 2 DESC", minSizeBytes), divider, durationLimitSoftSec);
        });
    }

    /** Runs the statements of the rows (statement, wasted percent) that pass the divider, within the time limit. */
    private static void rebuild(@NotNull Connection connection, @NotNull QueryBuilder candidates, int divider,
                                int durationLimitSoftSec) {
        List<Pair<String, Double>> rows = new ArrayList<>();
        candidates.executeQuery(connection, rs -> {
            while (rs.next()) {
                rows.add(Pair.create(rs.getString(1), rs.getDouble(2)));
            }
        });
        long start = System.nanoTime();
        for (Pair<String, Double> row : rows) {
            if (divider > 0 && row.getSecondStrict() < 100.0 / divider) {
                break;
            }
            if (durationLimitSoftSec > 0 && System.nanoTime() - start >= durationLimitSoftSec * 1_000_000_000L) {
                LOG.info.format("Rebuild stopped after %d s", durationLimitSoftSec);
                break;
            }
            LOG.info.format("Rebuilding (%.1f%% unused): %s", row.getSecondStrict(), row.getFirstStrict());
            DBUtil.execute(connection, row.getFirstStrict());
        }
    }

    private static void alterDatabase(@NotNull Connection masterConnection, @NotNull String databaseName, @NotNull String change) {
        assertSqlServer(masterConnection);
        DBUtil.execute(masterConnection, String.format("ALTER DATABASE %s %s", quote(databaseName), change));
    }

    static void assertSqlServer(@NotNull Connection connection) {
        if (DBUtil.isPostgreSQL(connection)) {
            throw RestoException.format("Not supported for PostgreSQL");
        }
    }

    /** A T-SQL identifier: [name]. */
    @NotNull
    static String quote(@NotNull String name) {
        return '[' + StringUtils.replace(name, "]", "]]") + ']';
    }

    /** A T-SQL string literal: N'text'. */
    @NotNull
    static String literal(@NotNull String text) {
        return "N'" + StringUtils.replace(text, "'", "''") + '\'';
    }
}
