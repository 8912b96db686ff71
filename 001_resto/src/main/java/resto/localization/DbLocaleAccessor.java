/*
 * Keeps the JVM default locale as the server locale and checks it against the language and country
 * stored in the DBVersion table. init must run first, because it copies Locale.getDefault() into
 * defaultLocale, which checkLocale, updateDbLocale and getLocale all read. checkLocale reads the
 * stored pair and can fill an empty language by fuzzy detection. It throws LocaleMismatchException
 * when a non-empty stored language, or its country, differs from the JVM ones. The updateDbLocale
 * variants add the two columns if they are absent and then write the JVM locale or a given locale
 * into them.
 */
package resto.localization;

import java.sql.Connection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.util.CollectionUtils;

import resto.RestoProperties;
import resto.db.DBUtil;
import resto.db.datasource.RestoDataSource;
import resto.utils.log4j.RestoLogger;

@SuppressWarnings("Duplicates")
public class DbLocaleAccessor implements LocaleAccessor {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final RestoProperties properties;
    /**
     * Stays null until init is called, and is not refreshed if the JVM default changes later.
     */
    private Locale defaultLocale;

    public DbLocaleAccessor(RestoProperties properties) {
        this.properties = properties;
    }

    public void init() {
        Locale vmDefaultLocale = Locale.getDefault();
        LOG.info.format("The current JVM locale: -Duser.language=%s, -Duser.country=%s.",
                vmDefaultLocale.getLanguage(), vmDefaultLocale.getCountry());
        this.defaultLocale = vmDefaultLocale;
    }

    @Override
    public void checkLocale() {
        // Runs the check on a user connection in auto-commit mode; the private overload below does
        // the actual work.
        DBUtil.runInAutoCommitModeUnchecked(RestoDataSource.USER_CONNECTION, this::checkLocale);
    }

    private void checkLocale(Connection connection) {
        Locale dbLocale = getDbLocale(connection);
        // An empty language means the table, its rows or the value is absent, so there is nothing
        // stored to compare yet.
        if (StringUtils.isEmpty(dbLocale.getLanguage())) {
            if (properties.isAutodetectLanguageOnServerStart()) {
                LOG.info(String.format("Auto detect language on server start is ON."));
                FuzzyLocaleDetector fuzzyLocaleDetector = new FuzzyLocaleDetector(properties);
                fuzzyLocaleDetector.detect(connection);
                dbLocale = fuzzyLocaleDetector.getDetectedLocale();
            } else {
                LOG.info(String.format("Auto detect language on server start is OFF."));
            }
        }

        // Only a known language is compared, and both language and country must match, so a stored
        // ru with an empty country still throws against a JVM ru/RU because the countries differ.
        if (StringUtils.isNotEmpty(dbLocale.getLanguage())) {
            final Locale vmLocale = this.defaultLocale;
            if (!Objects.equals(dbLocale.getLanguage(), vmLocale.getLanguage())
                    || !Objects.equals(dbLocale.getCountry(), vmLocale.getCountry())) {
                throw new LocaleMismatchException(vmLocale, dbLocale);
            }
        }
    }

    /**
     * Записывает в БД текущую локаль JVM.
     */
    void updateDbLocale() {
        updateDbLocale(this.defaultLocale, false);
    }

    void updateDbLocale(Locale locale) {
        updateDbLocale(locale, false);
    }

    /**
     * Записывает в БД текущую локаль JVM, только если язык в БД ещё не задан.
     */
    public void updateDbLocaleIfEmpty() {
        updateDbLocale(this.defaultLocale, true);
    }

    private void updateDbLocale(Locale locale, boolean updateIfEmpty) {
        // The language must not be null; both parts are trimmed before they are stored.
        final String userLanguage = Objects.requireNonNull(locale.getLanguage()).trim();
        final String userCountry = locale.getCountry() == null ? "" : locale.getCountry().trim();
        DBUtil.runInAutoCommitModeUnchecked(RestoDataSource.USER_CONNECTION, connection -> {
            String charType = DBUtil.getCharTypeName(connection);
            DBUtil.createColumnIfNotExists(connection, "DBVersion", "userLanguage", charType);
            DBUtil.createColumnIfNotExists(connection, "DBVersion", "userCountry", charType);
            // Without the WHERE clause every DBVersion row is overwritten; with it, only rows
            // whose language is NULL or empty are filled, so an existing value is kept.
            String sql = "UPDATE DBVersion SET userLanguage=?, userCountry=?";
            if (updateIfEmpty) {
                sql += " WHERE userLanguage IS NULL OR userLanguage=''";
            }
            int updateCount = DBUtil.prepareAndExecuteUpdate(connection, sql, userLanguage, userCountry);
            // A zero count, for example when updateIfEmpty finds the language already set, logs
            // nothing.
            if (updateCount > 0) {
                LOG.info.format("Locale was saved in DBVersion: %s", locale);
            }
        });
    }

    @NotNull
    private Locale getDbLocale(Connection connection) {
        String dbUserLanguage = "";
        String dbUserCountry = "";
        // A missing table or an empty result leaves both parts empty, which gives a locale with an
        // empty language.
        if (DBUtil.tableExists(connection, "DBVersion")) {
            List<Map<String, Object>> resultList =
                    DBUtil.executeQueryAndMapRows(connection, "SELECT * FROM DBVersion");
            if (!CollectionUtils.isEmpty(resultList)) {
                // Only the first returned row is read; each value is cast to String and trimmed,
                // and null becomes empty.
                final Map<String, Object> result = resultList.iterator().next();
                dbUserLanguage = StringUtils.trimToEmpty((String) result.get(DBUtil.toSafeCase("userLanguage")));
                dbUserCountry = StringUtils.trimToEmpty((String) result.get(DBUtil.toSafeCase("userCountry")));
            }
        }
        return new Locale(dbUserLanguage, dbUserCountry);
    }

    @Override
    public Locale getLocale() {
        return defaultLocale;
    }

    /**
     * Возвращает {@link LocaleAccessor} по умолчанию.
     */
    public static LocaleAccessor createDefaultAccessor() {
        // Returns the shared DEFAULT_LOCALE_ACCESSOR constant rather than a new DbLocaleAccessor.
        return DEFAULT_LOCALE_ACCESSOR;
    }
}
