/*
 * Loads resto.properties once, in the constructor, and then answers each getter by reading its key
 * through string(). That method looks first at the system properties, then at the file, then at
 * the default given in the getter. Nothing is cached, so every call looks the key up again. The
 * helpers bool, integer, list and set parse the raw text. Some defaults come from other getters:
 * the connection URL is built from host, port and name, the SQL Server host from db-host, and the
 * dialect from the vendor.
 */
package resto;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.dialect.Dialect;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DbVendor;

/**
 * The server settings: {@code resto.properties} on the classpath, each key overridable with
 * {@code -Dkey=value}. A key missing from both takes the default given here.
 */
public class RestoProperties {
    /**
     * Filled only by the constructor. If the resource is absent it stays empty, and every key then
     * falls back to the system properties and the defaults.
     */
    private final Properties file = new Properties();

    public RestoProperties() {
        // A missing resource gives a null stream rather than an exception, and the file is then
        // skipped. try-with-resources closes the stream. An IOException while reading becomes a
        // RestoException.
        try (InputStream in = RestoProperties.class.getResourceAsStream("/resto.properties")) {
            if (in != null) {
                file.load(in);
            }
        } catch (IOException e) {
            throw RestoException.wrap(e).format("Cannot read resto.properties");
        }
    }

    // --- connection and start ---

    @NotNull
    public DbVendor getDbVendor() {
        // The value is trimmed and upper-cased with Locale.ROOT, so " postgres " gives POSTGRES. A
        // name that matches no DbVendor constant makes valueOf throw IllegalArgumentException.
        return DbVendor.valueOf(string("db-vendor", "POSTGRES").trim().toUpperCase(Locale.ROOT));
    }

    /** The Hibernate dialect: {@code db-vendor-dialect} (a class name), else the one for the vendor. */
    @NotNull
    public Dialect getDbVendorDialect() {
        // The default depends on getDbVendor: MSSQL picks the SQL Server 2012 dialect, and every
        // other vendor gets the PostgreSQL 10 dialect.
        String name = string("db-vendor-dialect", getDbVendor() == DbVendor.MSSQL
                ? "org.hibernate.dialect.SQLServer2012Dialect" : "org.hibernate.dialect.PostgreSQL10Dialect");
        try {
            // The class needs an accessible no-argument constructor. A missing class, a failing
            // constructor, or a class that is not a Dialect is wrapped in a RestoException that
            // names the value.
            return (Dialect) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw RestoException.wrap(e).format("Bad db-vendor-dialect: %s", name);
        }
    }

    @NotNull
    public String getDbHost() {
        return string("db-host", "127.0.0.1");
    }

    public int getDbPort() {
        return integer("db-port", 5432);
    }

    @NotNull
    public String getDbName() {
        return string("db-name", "resto");
    }

    @NotNull
    public String getDbUser() {
        return string("db-user", "postgres");
    }

    @NotNull
    public String getDbPassword() {
        // An unset password is returned as an empty string, never as null.
        return string("db-password", "");
    }

    /** {@code db-user-connection-url}, by default the PostgreSQL URL of db-host, db-port and db-name. */
    @NotNull
    public String getDbUserConnectionUrl() {
        // Built from getDbHost, getDbPort and getDbName at each call, so overriding only db-port
        // changes the port in this URL. The default URL form is PostgreSQL whatever getDbVendor
        // returns.
        return string("db-user-connection-url", "jdbc:postgresql://" + getDbHost() + ":" + getDbPort() + "/" + getDbName());
    }

    /** The SQL Server host, compared with localhost to tell a local server; by default db-host. */
    @NotNull
    public String getSqlserverHost() {
        // Follows db-host unless sqlserver-host is set on its own.
        return string("sqlserver-host", getDbHost());
    }

    public int getHttpPort() {
        return integer("http-port", 8080);
    }

    /** The directory the server keeps its files in; by default .resto-server in the user home. */
    @NotNull
    public String getServerHomePath() {
        // The user.home property is read at each call, and the default is that directory joined
        // with .resto-server.
        return string("server-home", new File(System.getProperty("user.home"), ".resto-server").getPath());
    }

    /** The deployment's edition id; null leaves the choice to the edition manager. */
    @Nullable
    public String getEdition() {
        // The null default passes through both getProperty calls unchanged, so an unset key
        // returns null.
        return string("edition", null);
    }

    // --- database creation and upgrade ---

    public boolean isNewDbEnabled() {
        return bool("new-db-enabled", true);
    }

    public boolean isReconnectAtStartup() {
        return bool("trying-to-connect-at-startup", true);
    }

    public boolean isDbWriteEnabled() {
        return bool("db-write-enabled", true);
    }

    public boolean isAutoupgradeDb() {
        return bool("autoupgrade-db", true);
    }

    public boolean isAllowUpgradeToNextReleaseVersion() {
        return bool("allow-upgrade-to-next-release-version", true);
    }

    /** A {@link Connection} TRANSACTION_* constant. */
    public int getDbUpgradeIsolationLevel() {
        // Parsed as a plain int, so the setting must hold the constant's numeric value and not its
        // name.
        return integer("db-upgrade-isolation-level", Connection.TRANSACTION_READ_COMMITTED);
    }

    public boolean isDbBackupBeforeUpgrade() {
        return bool("db-backup-before-upgrade", true);
    }

    public boolean isDbGlobalLockEnabled() {
        return bool("db-global-lock-enabled", true);
    }

    public boolean isDbAlterDatabaseEnabled() {
        return bool("db-alter-database", true);
    }

    public boolean isDbCreateIndexes() {
        return bool("db-create-indexes", true);
    }

    @NotNull
    public List<String> getDbSkipCreateIndexes() {
        return list("db-skip-create-indexes");
    }

    @NotNull
    public List<String> getDbSkipDeleteIndexes() {
        return list("db-skip-delete-indexes");
    }

    public boolean isDbForceApplicationDefinedFillfactor() {
        return bool("db-force-application-defined-fillfactor", false);
    }

    public boolean isDbGenerateViews() {
        return bool("db-generate-views", false);
    }

    public boolean isDbIndexesRebuildOnStart() {
        return bool("db-indexes-rebuild-on-start", false);
    }

    public int getDbIndexesRebuildMinSizeBytes() {
        // The default is 10 * 1024 * 1024 = 10485760 bytes. A value beyond the int range fails to
        // parse and throws.
        return integer("db-indexes-rebuild-min-size-bytes", 10 * 1024 * 1024);
    }

    public int getDbIndexesRebuildOnStartDurationLimitSoftSec() {
        return integer("db-indexes-rebuild-on-start-duration-limit-soft-sec", 600);
    }

    public boolean isAutodetectLanguageOnServerStart() {
        return bool("autodetect-language-on-server-start", true);
    }

    // --- SQL Server files, backups and limits ---

    @Nullable
    public String getDbdataPath() {
        return string("dbdata-path", null);
    }

    @Nullable
    public String getDblogPath() {
        return string("dblog-path", null);
    }

    public boolean isDemoDbEnabled() {
        return bool("demo-db-enabled", false);
    }

    @Nullable
    public String getDemoDbBakPath() {
        return string("demo-db-bak-path", null);
    }

    @NotNull
    public String getDemoDbZipPath() {
        return string("demo-db-zip-path", "demo.zip");
    }

    public boolean isAllowChangeRecoveryModel() {
        return bool("allow-change-recovery-model", false);
    }

    @NotNull
    public String getDatabaseRecoveryModel() {
        return string("database-recovery-model", "FULL");
    }

    /** A DatabaseBackupType name, or NONE. */
    @NotNull
    public String getBackupAfterIndexRebuild() {
        // NONE is returned when the key is unset.
        return string("backup-after-index-rebuild", "NONE");
    }

    public int getDbSqlExpressWarningFillPercent() {
        return integer("db-sqlexpress-warning-fill-percent", 80);
    }

    public int getDbSqlExpressFatalFillPercent() {
        return integer("db-sqlexpress-fatal-fill-percent", 95);
    }

    /** SQL Server takes at most 2100 parameters in one statement. */
    public int getSqlServerMaxQueryParamsCount() {
        // The default of 2000 stays 100 under the limit noted above.
        return integer("sql-server-max-query-params-count", 2000);
    }

    // --- requests and clients ---

    public boolean authorizeInRestoExecutor() {
        return bool("authorize-in-resto-executor", false);
    }

    public boolean isAllowAnonymousTerminals() {
        return bool("allow-anonymous-terminals", true);
    }

    public boolean isGetAnonymousTerminalsByName() {
        return bool("get-anonymous-terminals-by-name", false);
    }

    public boolean isGetAnonymousTerminalsByXForwardedFor() {
        return bool("get-anonymous-terminals-by-x-forwarded-for", false);
    }

    /** Pages and methods served while the server is still starting, besides the built-in ones. */
    @NotNull
    public Set<String> getStartupAllowedMethods() {
        // As a set, the list drops repeated names and keeps the order in which they first appear.
        return set("startup-allowed-methods");
    }

    /** The longest a client may wait for entity updates in one call. */
    public int getBackUpdateTimeoutMillis() {
        // The default of 30000 ms is 30 seconds.
        return integer("back-update-timeout-millis", 30000);
    }

    public int getEntitiesUpdateBatchSize() {
        return integer("entities-update-batch-size", 5000);
    }

    public int getCommonEntitiesUpdateBatchSize() {
        return integer("common-entities-update-batch-size", 1000);
    }

    public int getNomenclatureUpdateInterval() {
        return integer("nomenclature-update-interval", 60);
    }

    public boolean isAllowTestExceptions() {
        return bool("allow-test-exceptions", false);
    }

    // --- entities ---

    /** Negative: menu change documents are loaded as any other; else only from this many days back. */
    public int getMenuChangeDocumentLoadDaysOffset() {
        // The default of -1 keeps the usual loading until a non-negative day count is set.
        return integer("menu-change-document-load-days-offset", -1);
    }

    public int getFlushDeleteAndSaveOnUpdateThreshold() {
        return integer("flush-delete-and-save-on-update-threshold", 1000);
    }

    public boolean isDbLoadAllSessionRevenueEntry() {
        return bool("db-load-all-session-revenue-entry", false);
    }

    public boolean isLimitMenuRightsByDepartments() {
        return bool("limit-menu-rights-by-departments", false);
    }

    public boolean isLocalTaxStrictValidationEnabled() {
        return bool("local-tax-strict-validation-enabled", false);
    }

    // --- replication and monitoring ---

    public boolean isEffectivelyEnableReplication() {
        return bool("enable-replication", true);
    }

    public boolean isReplicationEntitiesPreloadEnabled() {
        return bool("replication-entities-preload-enabled", true);
    }

    @NotNull
    public Set<String> getReplicationEntitiesPreloadForced() {
        return set("replication-entities-preload-forced");
    }

    @NotNull
    public Set<String> getReplicationForceLoadClasses() {
        return set("replication-force-load-classes");
    }

    public int getMonitoringReplicationTimeError() {
        return integer("monitoring-replication-time-error", 24);
    }

    public int getWatchdogNotifyIntervalSec() {
        // The default of 300 seconds is five minutes.
        return integer("watchdog-notify-interval-sec", 300);
    }

    public boolean isDisableWatchDogCheckResultsSideRequests() {
        return bool("disable-watchdog-check-results-side-requests", false);
    }

    public int getSessionCheckDbProcessThresholdDurationSec() {
        return integer("session-check-db-process-threshold-duration-sec", 60);
    }

    /** The agents whose tasks the stand-in agent of {@code stubs/} does, by id. */
    @NotNull
    public Set<String> getStandInAgents() {
        return set("stand-in-agents");
    }

    // --- reading ---

    private String string(String key, String defaultValue) {
        // A system property beats the file, and the file beats the default. getProperty(key,
        // fallback) uses the fallback only when the key is absent, so an empty value set in either
        // place comes back empty rather than as the default.
        return System.getProperty(key, file.getProperty(key, defaultValue));
    }

    private boolean bool(String key, boolean defaultValue) {
        // parseBoolean gives true only for "true", ignoring case. So "yes", "1" or an empty value
        // read as false, even where the default is true.
        return Boolean.parseBoolean(string(key, String.valueOf(defaultValue)).trim());
    }

    private int integer(String key, int defaultValue) {
        // The value is trimmed first, so " 8080 " parses. Text such as "8k", or a number outside
        // the int range, throws a RestoException naming both key and value.
        String value = string(key, String.valueOf(defaultValue)).trim();
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw RestoException.wrap(e).format("Setting %s is not a whole number: '%s'", key, value);
        }
    }

    /** A comma-separated list; blank items are dropped. */
    private List<String> list(String key) {
        // The default empty string splits into one empty item, which the filter drops, so an unset
        // key gives an empty list. For example, "a, ,b," gives [a, b].
        return Arrays.stream(string(key, "").split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
    }

    private Set<String> set(String key) {
        // A LinkedHashSet keeps the list order and drops repeats, so "x,y,x" gives [x, y].
        return new LinkedHashSet<>(list(key));
    }
}
