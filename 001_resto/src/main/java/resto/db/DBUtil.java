package resto.db;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.datasource.RestoDataSource;
import resto.db.jdbc.JdbcTableMetadata;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/**
 * Plain JDBC helpers: connections in a given mode, statements, schema checks and changes, and the
 * vendor's spelling of types and clauses. Names are passed unquoted, so PostgreSQL sees them in
 * lower case (see {@link #toSafeCase}); SQL Server keeps them as written.
 */
public final class DBUtil {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** The length Hibernate gives a string column that declares none. */
    private static final int DEFAULT_CHAR_LENGTH = 255;

    /** Work on a connection that returns a value. */
    @FunctionalInterface
    public interface ConnectionCallable<T> {
        T call(@NotNull Connection connection) throws Exception;
    }

    private DBUtil() {
    }

    // --- connections in a mode ---

    /** Runs {@code work} on a new connection of {@code dataSource} in autocommit mode, then closes it. */
    public static void runInAutoCommitMode(@NotNull RestoDataSource dataSource,
                                           @NotNull ResultProcessor<Connection> work) throws Exception {
        callInAutoCommitMode(dataSource, connection -> {
            work.process(connection);
            return null;
        });
    }

    public static void runInAutoCommitModeUnchecked(@NotNull RestoDataSource dataSource,
                                                    @NotNull ResultProcessor<Connection> work) {
        try {
            runInAutoCommitMode(dataSource, work);
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
    }

    public static <T> T callInAutoCommitMode(@NotNull RestoDataSource dataSource,
                                             @NotNull ConnectionCallable<T> work) throws Exception {
        try (Connection connection = dataSource.create()) {
            connection.setAutoCommit(true);
            return work.call(connection);
        }
    }

    public static <T> T callInAutoCommitModeUnchecked(@NotNull RestoDataSource dataSource,
                                                      @NotNull ConnectionCallable<T> work) {
        try {
            return callInAutoCommitMode(dataSource, work);
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
    }

    /**
     * Runs {@code work} on a new connection in a read-only transaction that is rolled back at the
     * end, then closes the connection.
     */
    public static <T> T callReadonly(@NotNull RestoDataSource dataSource,
                                     @NotNull ConnectionCallable<T> work) throws Exception {
        try (Connection connection = dataSource.create()) {
            connection.setReadOnly(true);
            connection.setAutoCommit(false);
            try {
                return work.call(connection);
            } finally {
                connection.rollback();
            }
        }
    }

    public static <T> T callReadonlyUnchecked(@NotNull RestoDataSource dataSource,
                                              @NotNull ConnectionCallable<T> work) {
        try {
            return callReadonly(dataSource, work);
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
    }

    public static void commit(@NotNull Connection connection) {
        try {
            connection.commit();
        } catch (SQLException e) {
            throw RestoException.rethrow(e);
        }
    }

    public static void rollback(@NotNull Connection connection) {
        try {
            connection.rollback();
        } catch (SQLException e) {
            throw RestoException.rethrow(e);
        }
    }

    /** Closes the connection, if any; a failure to close is only logged. */
    public static void close(@Nullable Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                LOG.warn.format(e, "Cannot close connection");
            }
        }
    }

    // --- statements ---

    /** Runs one statement; returns its update count, or -1 when it yields a result set. */
    public static int execute(@NotNull Connection connection, @NotNull String sql) {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
            return statement.getUpdateCount();
        } catch (SQLException e) {
            throw RestoException.wrap(e).format("Cannot execute: %s", sql);
        }
    }

    /** All rows of the query, each as an array of its column values. */
    @NotNull
    public static List<Object[]> executeQuery(@NotNull Connection connection, @NotNull String sql) {
        List<Object[]> rows = new ArrayList<>();
        executeQuery(connection, sql, resultSet -> {
            int columns = resultSet.getMetaData().getColumnCount();
            while (resultSet.next()) {
                Object[] row = new Object[columns];
                for (int i = 0; i < columns; i++) {
                    row[i] = resultSet.getObject(i + 1);
                }
                rows.add(row);
            }
        });
        return rows;
    }

    /** Runs the query and hands its result set to {@code processor}. */
    public static void executeQuery(@NotNull Connection connection, @NotNull String sql,
                                    @NotNull ResultProcessor<ResultSet> processor) {
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            processor.process(resultSet);
        } catch (Exception e) {
            throw wrapStatementError(e, sql);
        }
    }

    /** All rows of the query, each as a map from the column label the driver reports to its value. */
    @NotNull
    public static List<Map<String, Object>> executeQueryAndMapRows(@NotNull Connection connection, @NotNull String sql) {
        List<Map<String, Object>> rows = new ArrayList<>();
        executeQuery(connection, sql, resultSet -> {
            ResultSetMetaData metaData = resultSet.getMetaData();
            while (resultSet.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    row.put(metaData.getColumnLabel(i), resultSet.getObject(i));
                }
                rows.add(row);
            }
        });
        return rows;
    }

    public static boolean prepareAndExecute(@NotNull Connection connection, @NotNull String sql, Object... params) {
        try (PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.execute();
        } catch (SQLException e) {
            throw wrapStatementError(e, sql);
        }
    }

    /** Runs a parameterised update; returns the number of rows changed. */
    public static int prepareAndExecuteUpdate(@NotNull Connection connection, @NotNull String sql, Object... params) {
        try (PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw wrapStatementError(e, sql);
        }
    }

    /** A statement with the parameters bound in order (see {@link #toJdbcValue}). */
    @NotNull
    static PreparedStatement prepare(@NotNull Connection connection, @NotNull String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        try {
            boolean postgreSQL = isPostgreSQL(connection);
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, toJdbcValue(params[i], postgreSQL));
            }
            return statement;
        } catch (SQLException | RuntimeException e) {
            statement.close();
            throw e;
        }
    }

    /**
     * Values the drivers cannot take as they are: ids go as uuid (PostgreSQL) or as text (SQL
     * Server uniqueidentifier), dates as timestamps, enum constants by name.
     */
    @Nullable
    static Object toJdbcValue(@Nullable Object value, boolean postgreSQL) {
        if (value instanceof Guid) {
            return postgreSQL ? ((Guid) value).toUUID() : value.toString();
        }
        if (value instanceof Date && !(value instanceof java.sql.Date || value instanceof java.sql.Time
                || value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value;
    }

    @NotNull
    private static RuntimeException wrapStatementError(@NotNull Exception e, @NotNull String sql) {
        return e instanceof SQLException ? RestoException.wrap(e).format("Cannot execute: %s", sql) : RestoException.rethrow(e);
    }

    /** The id in {@code column} of the current row, or null. */
    @Nullable
    public static Guid getGuid(@NotNull ResultSet resultSet, @NotNull String column, @NotNull Connection connection)
            throws SQLException {
        if (isPostgreSQL(connection)) {
            UUID uuid = (UUID) resultSet.getObject(column);
            return uuid == null ? null : new Guid(uuid);
        }
        String text = resultSet.getString(column);
        return text == null ? null : Guid.parseUUID(text);
    }

    // --- schema ---

    public static boolean isPostgreSQL(@NotNull Connection connection) {
        try {
            return "PostgreSQL".equals(connection.getMetaData().getDatabaseProductName());
        } catch (SQLException e) {
            throw RestoException.rethrow(e);
        }
    }

    /** The name as the configured vendor stores an unquoted identifier: lower case on PostgreSQL. */
    @NotNull
    public static String toSafeCase(@NotNull String name) {
        return RestoServiceLocator.get(RestoProperties.class).getDbVendor() == DbVendor.POSTGRES
                ? name.toLowerCase(Locale.ROOT) : name;
    }

    public static boolean tableExists(@NotNull Connection connection, @NotNull String table) {
        try {
            DatabaseMetaData metaData = connection.getMetaData();
            try (ResultSet tables = metaData.getTables(connection.getCatalog(), connection.getSchema(),
                    pattern(connection, table), new String[]{"TABLE"})) {
                return tables.next();
            }
        } catch (SQLException e) {
            throw RestoException.rethrow(e);
        }
    }

    public static boolean columnExists(@NotNull Connection connection, @NotNull String table, @NotNull String column) {
        try {
            DatabaseMetaData metaData = connection.getMetaData();
            try (ResultSet columns = metaData.getColumns(connection.getCatalog(), connection.getSchema(),
                    pattern(connection, table), pattern(connection, column))) {
                return columns.next();
            }
        } catch (SQLException e) {
            throw RestoException.rethrow(e);
        }
    }

    /** A metadata search pattern that matches exactly the stored form of {@code name}. */
    @NotNull
    private static String pattern(@NotNull Connection connection, @NotNull String name) throws SQLException {
        String escape = connection.getMetaData().getSearchStringEscape();
        String stored = isPostgreSQL(connection) ? name.toLowerCase(Locale.ROOT) : name;
        return stored.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
    }

    /** Adds the column if the table lacks it (nullable, no default). */
    public static void createColumnIfNotExists(@NotNull Connection connection, @NotNull String table,
                                               @NotNull String column, @NotNull String type) {
        if (!columnExists(connection, table, column)) {
            execute(connection, String.format("ALTER TABLE %s ADD %s %s", table, column, type));
        }
    }

    /** Adds the column, or brings an existing one to the given type and nullability. */
    public static void createOrAlterColumn(@NotNull Connection connection, @NotNull String table, @NotNull String column,
                                           @NotNull String type, boolean nullable) {
        String nullability = nullable ? "NULL" : "NOT NULL";
        if (!columnExists(connection, table, column)) {
            execute(connection, String.format("ALTER TABLE %s ADD %s %s %s", table, column, type, nullability));
        } else if (isPostgreSQL(connection)) {
            execute(connection, String.format("ALTER TABLE %s ALTER COLUMN %s TYPE %s", table, column, type));
            execute(connection, String.format("ALTER TABLE %s ALTER COLUMN %s %s NOT NULL", table, column,
                    nullable ? "DROP" : "SET"));
        } else {
            execute(connection, String.format("ALTER TABLE %s ALTER COLUMN %s %s %s", table, column, type, nullability));
        }
    }

    public static void dropColumnIfExists(@NotNull Connection connection, @NotNull String table, @NotNull String column) {
        if (columnExists(connection, table, column)) {
            execute(connection, String.format("ALTER TABLE %s DROP COLUMN %s", table, column));
        }
    }

    /**
     * Creates the table with the given (name, definition) columns, or adds to an existing table the
     * columns it lacks; existing columns are left as they are.
     */
    @SafeVarargs
    public static void createOrAlterTable(@NotNull Connection connection, @NotNull String table,
                                          @NotNull Pair<String, String>... columns) {
        if (!tableExists(connection, table)) {
            execute(connection, String.format("CREATE TABLE %s (%s)", table, Arrays.stream(columns)
                    .map(c -> c.getFirst() + " " + c.getSecond())
                    .collect(Collectors.joining(", "))));
        } else {
            for (Pair<String, String> column : columns) {
                createColumnIfNotExists(connection, table, column.getFirstStrict(), column.getSecondStrict());
            }
        }
    }

    /** The tables of the connection's schema. */
    @NotNull
    public static List<JdbcTableMetadata> getExistingUserTables(@NotNull Connection connection) throws SQLException {
        List<JdbcTableMetadata> result = new ArrayList<>();
        try (ResultSet tables = connection.getMetaData().getTables(connection.getCatalog(), connection.getSchema(),
                "%", new String[]{"TABLE"})) {
            while (tables.next()) {
                result.add(new JdbcTableMetadata(tables.getString("TABLE_NAME"), tables.getString("TABLE_SCHEM"),
                        tables.getString("TABLE_TYPE")));
            }
        }
        return result;
    }

    /** Table name to the names of the tables it inherits from (PostgreSQL table inheritance; none on SQL Server). */
    @NotNull
    public static Multimap<String, String> getTablesParents(@NotNull Connection connection) {
        Multimap<String, String> parents = ArrayListMultimap.create();
        if (isPostgreSQL(connection)) {
            executeQuery(connection, "SELECT c.relname, p.relname FROM pg_inherits i"
                    + " JOIN pg_class c ON c.oid = i.inhrelid JOIN pg_class p ON p.oid = i.inhparent", resultSet -> {
                while (resultSet.next()) {
                    parents.put(resultSet.getString(1), resultSet.getString(2));
                }
            });
        }
        return parents;
    }

    // --- the vendor's spelling ---

    @NotNull
    public static String getCharTypeName(@NotNull Connection connection) {
        return getCharTypeName(connection, DEFAULT_CHAR_LENGTH);
    }

    @NotNull
    public static String getCharTypeName(@NotNull Connection connection, int length) {
        return String.format(isPostgreSQL(connection) ? "varchar(%d)" : "nvarchar(%d)", length);
    }

    @NotNull
    public static String getTextTypeName(@NotNull Connection connection) {
        return isPostgreSQL(connection) ? "text" : "nvarchar(max)";
    }

    @NotNull
    public static String getDateTimeTypeName(@NotNull Connection connection) {
        return isPostgreSQL(connection) ? "timestamp" : "datetime";
    }

    @NotNull
    public static String getGuidTypeName(@NotNull Connection connection) {
        return isPostgreSQL(connection) ? "uuid" : "uniqueidentifier";
    }

    /** The column type of amounts and sums: scale 9, the finest the server computes with. */
    @NotNull
    public static String getNumericTypeWithPrecision(@NotNull Connection connection) {
        return "numeric(19, 9)";
    }

    /** "TOP n" for SQL Server, else empty; goes right after SELECT [DISTINCT]. */
    @NotNull
    public static String getTopClauseOrEmpty(@NotNull Connection connection, int count) {
        return isPostgreSQL(connection) ? "" : "TOP " + count;
    }

    /** "LIMIT n" for PostgreSQL, else empty; goes at the end of the query. */
    @NotNull
    public static String getLimitClauseOrEmpty(@NotNull Connection connection, int count) {
        return isPostgreSQL(connection) ? "LIMIT " + count : "";
    }
}
