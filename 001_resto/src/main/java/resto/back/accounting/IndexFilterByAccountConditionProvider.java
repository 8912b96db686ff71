/*
 * Builds a condition for selecting transactions by account. apply puts the formatted id of an
 * account into a caller's format pattern, and each subclass chooses the account.
 * EmployeeCurrentLayabilities reads the account from the cafe setup stored in the database and
 * falls back to a constant when it cannot.
 */
package resto.back.accounting;

import com.google.common.base.Function;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.datasource.RestoDataSource;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.front.CafeSetup;
import resto.utils.log4j.RestoLogger;

/**
 * Генератор условия отборки проводок по счету.
 */
public abstract class IndexFilterByAccountConditionProvider implements Function<String, String> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public String apply(String conditionPattern) {
        // For example, the pattern "account = '%s'" becomes the same text with
        // getFilterAccountId().format() in place of %s. A pattern with a second argument
        // placeholder makes String.format throw MissingFormatArgumentException.
        return String.format(conditionPattern, getFilterAccountId().format());
    }

    protected abstract Guid getFilterAccountId();

    public static class EmployeeCurrentLayabilities extends IndexFilterByAccountConditionProvider {
        @Override
        protected Guid getFilterAccountId() {
            try {
                // The lookup runs as a read-only call on the user connection, and the lambda's
                // return value becomes the method's result.
                return DBUtil.callReadonly(RestoDataSource.USER_CONNECTION, c -> {
                    // счет берется из настроек кафе, если они есть, иначе используется счет по умолчанию
                    if (DBUtil.tableExists(c, "entity")) {
                        // This is reached only when the entity table exists, so a database without
                        // that table goes straight to the default account.
                        XMLEntity cafeSetup = new XMLEntityDao(c)
                                .tryLoadSingleton(CafeSetup.class.getSimpleName());
                        if (cafeSetup != null) {
                            Guid accountId = cafeSetup.getProperty("chartOfAccounts")
                                    .getProperty("employeeCurrentLiabilities")
                                    .getGuidValue();
                            // A cafe setup without a value for this account also falls through to
                            // the default.
                            if (accountId != null) {
                                return accountId;
                            }
                        }
                    }
                    return ChartOfAccounts.ID_EMPLOYEE_CURRENT_LIABILITIES;
                });
            } catch (Exception exc) {
                // Any failure, including one in the database access, is logged and answered with
                // the default id, so apply never fails because of this lookup.
                LOG.error.stacktrace(exc);
                return ChartOfAccounts.ID_EMPLOYEE_CURRENT_LIABILITIES;
            }
        }
    }
}
