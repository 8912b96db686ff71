package resto.db.hibernate;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;

/**
 * Criteria that carry a query hint rather than a condition.
 */
public final class RestrictionUtils {
    private static final String OPTION_RECOMPILE_MARKER = "/*option-recompile*/";

    /**
     * Asks SQL Server to compile the statement for its actual parameter values (OPTION (RECOMPILE)),
     * for queries whose best plan depends much on them; always true as a condition, and a plain
     * comment on PostgreSQL.
     */
    public static final Criterion OPTION_RECOMPILE_CRITERION = Restrictions.sqlRestriction("1=1 " + OPTION_RECOMPILE_MARKER);

    private RestrictionUtils() {
    }

    /** SQL Server statement inspector: turns the marker into the statement's OPTION clause. */
    @NotNull
    static String applySqlServerOptions(@NotNull String sql) {
        return sql.contains(OPTION_RECOMPILE_MARKER)
                ? sql.replace(OPTION_RECOMPILE_MARKER, "") + " OPTION (RECOMPILE)"
                : sql;
    }
}
