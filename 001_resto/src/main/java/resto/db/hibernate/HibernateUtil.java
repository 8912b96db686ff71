package resto.db.hibernate;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.QueryBuilder;
import resto.db.maintenance.DatabaseErrorCode;

/**
 * Shortcuts for criteria and queries in the thread's Hibernate session, and the decoding of
 * database errors.
 */
public final class HibernateUtil {
    /** The length of a comment column (Hibernate's default string length). */
    private static final int MAX_COMMENT_LENGTH = 255;

    /** Never true; what an OR of no conditions means. */
    private static final Criterion FALSE = Restrictions.sqlRestriction("1=0");

    private HibernateUtil() {
    }

    /** All the conditions hold; no conditions always hold. */
    @NotNull
    public static Criterion and(@NotNull Criterion... criteria) {
        Conjunction conjunction = Restrictions.conjunction();
        for (Criterion criterion : criteria) {
            conjunction.add(criterion);
        }
        return conjunction;
    }

    /** One of the conditions holds; no conditions never hold. */
    @NotNull
    public static Criterion or(@NotNull Criterion... criteria) {
        return or(List.of(criteria));
    }

    @NotNull
    public static Criterion or(@NotNull Collection<? extends Criterion> criteria) {
        if (criteria.isEmpty()) {
            return FALSE;
        }
        Disjunction disjunction = Restrictions.disjunction();
        criteria.forEach(disjunction::add);
        return disjunction;
    }

    /** The only {@code entityClass} matching the HQL condition (e.g. "where x = ?0"), or null. */
    @Nullable
    public static <T> T fetch(@NotNull Class<T> entityClass, @NotNull QueryBuilder condition) {
        return query(entityClass, condition).uniqueResult();
    }

    /** The value of the projection over the {@code entityClass} rows matching the criterion (null: all). */
    @SuppressWarnings("unchecked")
    @Nullable
    public static <T> T fetch(@NotNull Class<?> entityClass, @Nullable Criterion criterion,
                              @NotNull TypedProjection<T> projection) {
        Criteria criteria = HibernateSession.get().createCriteria(entityClass);
        if (criterion != null) {
            criteria.add(criterion);
        }
        return (T) criteria.setProjection(projection.getProjection()).uniqueResult();
    }

    /** Every {@code entityClass} matching the HQL condition. */
    @NotNull
    public static <T> List<T> fetchAll(@NotNull Class<T> entityClass, @NotNull QueryBuilder condition) {
        return query(entityClass, condition).list();
    }

    /** Every {@code entityClass} matching the criterion (null: all), ordered by the property. */
    @SuppressWarnings("unchecked")
    @NotNull
    public static <T> List<T> fetchAll(@NotNull Class<T> entityClass, @Nullable Criterion criterion,
                                       @NotNull Property<?> orderBy, boolean ascending) {
        Criteria criteria = HibernateSession.get().createCriteria(entityClass);
        if (criterion != null) {
            criteria.add(criterion);
        }
        criteria.addOrder(ascending ? Order.asc(orderBy.getName()) : Order.desc(orderBy.getName()));
        return criteria.list();
    }

    @NotNull
    private static <T> org.hibernate.query.Query<T> query(@NotNull Class<T> entityClass, @NotNull QueryBuilder condition) {
        return condition.bind(HibernateSession.get().createQuery(
                "from " + entityClass.getName() + " " + condition.getSql(), entityClass));
    }

    /** The criteria's unique result, or {@code defaultValue} when it is null. */
    @SuppressWarnings("unchecked")
    public static <T> T getSingleResult(@NotNull Criteria criteria, @Nullable T defaultValue) {
        Object result = criteria.uniqueResult();
        return result == null ? defaultValue : (T) result;
    }

    /** Runs an HQL update or delete; returns the number of rows changed. */
    public static int executeUpdate(@NotNull QueryBuilder query) {
        return query.createQuery(HibernateSession.get()).executeUpdate();
    }

    /** The comment cut to the length its column holds. */
    @Nullable
    public static String trimComment(@Nullable String comment) {
        return StringUtils.left(comment, MAX_COMMENT_LENGTH);
    }

    /**
     * What kind of database failure {@code e} is, by the first SQLException in its causes: its
     * SQLSTATE (PostgreSQL, and the connection class of both vendors) or its SQL Server error
     * number. Without an SQLException it is no database failure (INTERNAL_ERROR).
     */
    @NotNull
    public static DatabaseErrorCode decodeDatabaseError(@Nullable Throwable e) {
        SQLException sqlException = RestoException.getCauseOfType(e, SQLException.class);
        if (sqlException == null) {
            return DatabaseErrorCode.INTERNAL_ERROR;
        }
        String state = StringUtils.defaultString(sqlException.getSQLState());
        switch (sqlException.getErrorCode()) {
            // SQL Server error numbers (PostgreSQL always reports 0)
            case 1205:
                return DatabaseErrorCode.DB_DEADLOCK_OCCURRED;
            case 9002:
                return DatabaseErrorCode.DB_LOG_IS_FULL;
            case 926:
            case 824:
                return DatabaseErrorCode.DB_SUSPECT;
            case 207:
            case 208:
                return DatabaseErrorCode.DB_SCHEMA_ERROR;
            case 596:
                return DatabaseErrorCode.DB_PROCESS_LOST;
            default:
                break;
        }
        if (state.startsWith("08") || state.equals("57P02") || state.equals("57P03")) {
            return DatabaseErrorCode.DB_NO_CONNECTION;
        }
        switch (state) {
            case "57P01": // admin_shutdown: the server process was terminated
                return DatabaseErrorCode.DB_PROCESS_LOST;
            case "40P01": // deadlock_detected
            case "40001": // serialization_failure
                return DatabaseErrorCode.DB_DEADLOCK_OCCURRED;
            case "53100": // disk_full: the write-ahead log cannot grow
                return DatabaseErrorCode.DB_LOG_IS_FULL;
            case "XX001": // data_corrupted
            case "XX002": // index_corrupted
                return DatabaseErrorCode.DB_SUSPECT;
            case "42P01": // undefined_table
            case "42703": // undefined_column
            case "42704": // undefined_object
            case "42883": // undefined_function
                return DatabaseErrorCode.DB_SCHEMA_ERROR;
            default:
                return DatabaseErrorCode.DB_ERROR;
        }
    }
}
