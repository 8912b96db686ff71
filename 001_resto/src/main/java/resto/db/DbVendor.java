package resto.db;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;

/**
 * Database server products the server can run on, with what is read from their JDBC urls.
 */
public enum DbVendor {
    /** SQL Server: {@code jdbc:sqlserver://host:port;databaseName=resto;user=...;password=...} */
    MSSQL(Pattern.compile("(?i);\\s*databaseName\\s*=\\s*([^;]+)")),
    /** PostgreSQL: {@code jdbc:postgresql://host:port/resto?user=...&password=...} */
    POSTGRES(Pattern.compile("^jdbc:postgresql://[^/]*/([^?;]+)"));

    private static final Pattern PASSWORD = Pattern.compile("(?i)(password\\s*=\\s*)[^;&]*");

    private final Pattern dbNamePattern;

    DbVendor(Pattern dbNamePattern) {
        this.dbNamePattern = dbNamePattern;
    }

    /** The vendor as stored in DBVersion.dbVendor. */
    @NotNull
    public String getName() {
        return name();
    }

    /**
     * The database name the url connects to.
     */
    @NotNull
    public String getDbName(@NotNull String url) {
        Matcher matcher = dbNamePattern.matcher(url);
        if (!matcher.find()) {
            throw RestoException.format("No database name in %s url: %s", this, getMaskedUrl(url));
        }
        return matcher.group(1).trim();
    }

    /**
     * The url with its password hidden, for logs and messages.
     */
    @NotNull
    public static String getMaskedUrl(@NotNull String url) {
        return PASSWORD.matcher(url).replaceAll("$1***");
    }
}
