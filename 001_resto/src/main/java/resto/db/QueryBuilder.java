package resto.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.query.Query;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.index.IntervalCriteria;

/**
 * A query text with its parameter values, run either as SQL on a JDBC connection (parameters
 * {@code ?}) or as HQL in a Hibernate session (ordinal parameters {@code ?0, ?1, ...}).
 */
public class QueryBuilder {
    @NotNull
    private final String sql;
    @NotNull
    private final Object[] params;

    public QueryBuilder(@NotNull String sql, Object... params) {
        this.sql = sql;
        this.params = params;
    }

    @NotNull
    public String getSql() {
        return sql;
    }

    // --- JDBC ---

    public boolean execute(@NotNull Connection connection) {
        return DBUtil.prepareAndExecute(connection, sql, params);
    }

    public int executeUpdate(@NotNull Connection connection) {
        return DBUtil.prepareAndExecuteUpdate(connection, sql, params);
    }

    /** Runs the query and hands its result set to {@code processor}. */
    public void executeQuery(@NotNull Connection connection, @NotNull ResultProcessor<ResultSet> processor) {
        try (PreparedStatement statement = DBUtil.prepare(connection, sql, params);
             ResultSet resultSet = statement.executeQuery()) {
            processor.process(resultSet);
        } catch (SQLException e) {
            throw RestoException.wrap(e).format("Cannot execute: %s", sql);
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
    }

    /** The first column of the first row, or {@code defaultValue} when there is no row or it holds NULL. */
    @SuppressWarnings("unchecked")
    public <T> T uniqueResult(@NotNull Connection connection, @Nullable T defaultValue) {
        Object[] result = new Object[1];
        executeQuery(connection, resultSet -> {
            if (resultSet.next()) {
                result[0] = resultSet.getObject(1);
            }
        });
        return result[0] == null ? defaultValue : (T) result[0];
    }

    /** The first column of every row. */
    @SuppressWarnings("unchecked")
    @NotNull
    public <T> List<T> selectResultList(@NotNull Connection connection) {
        List<T> result = new ArrayList<>();
        executeQuery(connection, resultSet -> {
            while (resultSet.next()) {
                result.add((T) resultSet.getObject(1));
            }
        });
        return result;
    }

    // --- HQL ---

    /** The HQL query with the parameters bound; a collection binds as the list of an IN. */
    @NotNull
    public Query<?> createQuery(@NotNull Session session) {
        return bind(session.createQuery(sql));
    }

    /** Binds the parameters to {@code query}, built from this text (or one that embeds it). */
    @NotNull
    public <Q extends Query<?>> Q bind(@NotNull Q query) {
        for (int i = 0; i < params.length; i++) {
            if (params[i] instanceof Collection) {
                query.setParameterList(i, (Collection<?>) params[i]);
            } else {
                query.setParameter(i, params[i]);
            }
        }
        return query;
    }

    /**
     * An HQL/SQL condition on {@code property} for the interval, with the bounds written as literals
     * (dates in ISO form, which both vendors read); a null interval gives a condition that always
     * holds.
     */
    @NotNull
    public static String fromIntervalCriteria(@NotNull String property, @Nullable IntervalCriteria<?> interval) {
        List<String> conditions = new ArrayList<>();
        if (interval != null && interval.getFrom() != null) {
            conditions.add(String.format("%s %s %s", property, interval.isFromInclusive() ? ">=" : ">",
                    toLiteral(interval.getFrom())));
        }
        if (interval != null && interval.getTo() != null) {
            conditions.add(String.format("%s %s %s", property, interval.isToInclusive() ? "<=" : "<",
                    toLiteral(interval.getTo())));
        }
        return conditions.isEmpty() ? "1=1" : "(" + String.join(" AND ", conditions) + ")";
    }

    @NotNull
    private static String toLiteral(@NotNull Object value) {
        if (value instanceof Number) {
            return value.toString();
        }
        String text = value instanceof Date
                ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format((Date) value)
                : value.toString();
        return "'" + text.replace("'", "''") + "'";
    }

    @Override
    public String toString() {
        return sql;
    }
}
