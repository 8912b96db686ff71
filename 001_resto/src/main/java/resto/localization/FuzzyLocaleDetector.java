package resto.localization;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.db.DbVendor;
import resto.utils.log4j.RestoLogger;

/**
 * Guesses the language of a database that has none stored, from the collation it was created
 * with: PostgreSQL keeps an OS locale name ("ru_RU.UTF-8", or "Russian_Russia.1251" on Windows),
 * SQL Server a collation named after a language or script ("Cyrillic_General_CI_AS"). Nothing is
 * detected when the name tells no language ("C", "Latin1_General_CI_AS").
 */
public class FuzzyLocaleDetector {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    private static final Pattern POSIX_LOCALE = Pattern.compile("([a-z]{2,3})(?:_([A-Z]{2}))?([.@].*)?");

    private final RestoProperties properties;
    private Locale detectedLocale = Locale.ROOT;

    public FuzzyLocaleDetector(RestoProperties properties) {
        this.properties = properties;
    }

    public void detect(Connection connection) {
        String sql = properties.getDbVendor() == DbVendor.POSTGRES
                ? "SELECT datcollate FROM pg_database WHERE datname = current_database()"
                : "SELECT CONVERT(nvarchar(128), DATABASEPROPERTYEX(DB_NAME(), 'Collation'))";
        String collation;
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            collation = rs.next() ? rs.getString(1) : null;
        } catch (SQLException e) {
            throw RestoException.rethrow(e);
        }
        detectedLocale = fromCollation(collation);
        LOG.info.format("Locale detected from database collation '%s': '%s'", collation, detectedLocale);
    }

    /** The detected locale; its language is empty when nothing was detected. */
    @NotNull
    public Locale getDetectedLocale() {
        return detectedLocale;
    }

    static Locale fromCollation(@Nullable String collation) {
        if (collation == null) {
            return Locale.ROOT;
        }
        Matcher posix = POSIX_LOCALE.matcher(collation);
        if (posix.matches()) {
            return new Locale(posix.group(1), posix.group(2) == null ? "" : posix.group(2));
        }
        // "Language_Country..." in English; SQL Server names Russian collations after the script.
        String[] words = collation.split("[_.]");
        String language = words[0].equalsIgnoreCase("Cyrillic") ? "Russian" : words[0];
        String country = words.length > 1 ? words[1] : "";
        Locale[] candidates = Arrays.stream(Locale.getAvailableLocales())
                .filter(l -> !l.getCountry().isEmpty() && l.getVariant().isEmpty() && l.getScript().isEmpty()
                        && l.getDisplayLanguage(Locale.ENGLISH).equalsIgnoreCase(language))
                .toArray(Locale[]::new);
        for (Locale candidate : candidates) {
            if (candidate.getDisplayCountry(Locale.ENGLISH).equalsIgnoreCase(country)) {
                return candidate;
            }
        }
        // A collation naming no country is taken for the language's only or home country (uk_UA,
        // ru_RU).
        for (Locale candidate : candidates) {
            if (candidates.length == 1 || candidate.getCountry().equalsIgnoreCase(candidate.getLanguage())) {
                return candidate;
            }
        }
        return candidates.length > 0 ? new Locale(candidates[0].getLanguage()) : Locale.ROOT;
    }
}
