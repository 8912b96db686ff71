/*
 * Sets system properties and registers a runtime manager, environment, connection properties and a
 * database-backed locale accessor. Each upgrade() builds a new RestoUpgradeManager, runs
 * createOrUpgradeDatabase and then assertDatabaseIsUpToDate. Tests run in method-name order, so
 * the version and edition checks come first and the index test works on the database they leave.
 * The static registry and Hibernate configuration are shared by both tests, and exec and query
 * open a new user connection for each call.
 */
package resto.db.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import resto.RestoException;
import resto.RestoProperties;
import resto.RestoRuntimeManager;
import resto.Version;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.core.SystemEnvironment;
import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.datasource.RestoDataSource;
import resto.db.hibernate.HibernateConfiguration;
import resto.db.hibernate.TestDatabase;
import resto.db.lock.DbLockManager;
import resto.db.metadata.ClassesRegistry;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.db.revisions.RevisionDaoImpl;
import resto.localization.DbLocaleAccessor;
import resto.localization.LocaleAccessor;

/** The upgrade path of the start, on a fresh database and then on one left by an older version. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class RestoUpgradeManagerTest {
    /**
     * Built once in createDatabase and passed to every manager that upgrade() creates.
     */
    private static ClassesRegistry classes;
    private static HibernateConfiguration configuration;

    @BeforeAll
    static void createDatabase() throws Exception {
        System.setProperty("trying-to-connect-at-startup", "false");
        // Points server-home at a new empty temporary directory.
        System.setProperty("server-home", Files.createTempDirectory("resto-home").toString());
        configuration = TestDatabase.create();
        classes = new ClassesRegistry();
        // Read from the locator rather than built here, so it must already be registered by this
        // point.
        RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        RestoServiceLocator.register(RuntimeManager.class, new RestoRuntimeManager());
        RestoServiceLocator.register(SystemEnvironment.class, new SystemEnvironment(properties));
        RestoServiceLocator.register(SQLServerConnectionProperties.class, new SQLServerConnectionProperties(properties));
        DbLocaleAccessor locale = new DbLocaleAccessor(properties);
        // The locale accessor is initialised before it is registered under both of its types.
        locale.init();
        RestoServiceLocator.register(DbLocaleAccessor.class, locale);
        RestoServiceLocator.register(LocaleAccessor.class, locale);
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        System.clearProperty("trying-to-connect-at-startup");
        // Clears the skip setting that the index test sets, so it does not carry over to later
        // test classes in the same JVM.
        System.clearProperty("db-skip-delete-indexes");
        TestDatabase.drop();
    }

    @Test
    void freshDatabaseRecordsEveryScriptAndOnlyAnOlderOneIsUpgraded() throws Exception {
        upgrade();
        upgrade(); // a start that failed before the first entity was saved leaves the database fresh
        // Two upgrades of a database with no entities still leave 90 rows, so each script is
        // recorded once and not twice.
        assertEquals(90L, (long) query("SELECT COUNT(*) FROM UpgradeScripts"));

        // Saving a Role makes the database no longer fresh, so the next upgrades compare versions.
        exec("INSERT INTO entity (id, type, revision, xml) VALUES ('" + Guid.next() + "', 'Role', 0, '<r/>')");
        // A newer database is refused and left as it is; an older one is upgraded and its version rewritten.
        exec("UPDATE DBVersion SET serverVersion = '99.0.0.0'");
        // A database version higher than the server's is refused, and the stored version is left
        // at 99.0.0.0.
        RestoException refused = assertThrows(RestoException.class, RestoUpgradeManagerTest::upgrade);
        assertTrue(RestoException.getAllCausesMessage("; ", refused).contains(
                "Version of the database: 99.0.0.0 is higher than current version of the server"));
        assertEquals("99.0.0.0", query("SELECT serverVersion FROM DBVersion"));
        // An older version is upgraded, and its row is rewritten to the server's current long
        // description.
        exec("UPDATE DBVersion SET serverVersion = '9.3.0.0'");
        upgrade();
        assertEquals(Version.getCurrentVersion().getLongDescription(), query("SELECT serverVersion FROM DBVersion"));

        // A chain's database is refused by a restaurant server.
        Guid node = Guid.next();
        // The ServerInstance's currentNode points at a ServerNode whose chain flag is true, which
        // the upgrade refuses as the wrong edition.
        exec("INSERT INTO entity (id, type, revision, xml) VALUES ('" + node + "', 'ServerNode', 0, '<r><chain>true</chain></r>'), ('"
                + Guid.next() + "', 'ServerInstance', 0, '<r><currentNode cls=\"ServerNode\">" + node + "</currentNode></r>')");
        assertTrue(RestoException.getAllCausesMessage("; ", assertThrows(RestoException.class, RestoUpgradeManagerTest::upgrade))
                .contains("Edition of running server does not matches database"));
        // Removed so that the next test's upgrade is not refused for the edition.
        exec("DELETE FROM entity WHERE type IN ('ServerNode', 'ServerInstance')");
    }

    /** Declared indexes come back, others on mapped tables go unless the settings keep them. */
    @Test
    void indexesFollowTheDeclarationsAndTheSkipSettings() throws Exception {
        // Keeps the database non-fresh, so the upgrade takes the existing-database path.
        exec("INSERT INTO entity (id, type, revision, xml) VALUES ('" + Guid.next() + "', 'Role', 0, '<r/>')");
        upgrade();
        // Drops one declared index and adds two undeclared ones on a mapped table.
        exec("DROP INDEX ix_SavedImage_usageNotFoundDate");
        exec("CREATE INDEX ix_custom ON SavedImage (checkSum)");
        exec("CREATE INDEX ix_keep_me ON SavedImage (data)");
        // The pattern is upper case, yet the expected result keeps ix_keep_me, so the match
        // ignores case; ix_custom matches nothing and is dropped.
        System.setProperty("db-skip-delete-indexes", "IX_KEEP*");
        upgrade();
        // PostgreSQL lowercases unquoted names, so pg_indexes lists them in lower case; the
        // dropped declared index is back.
        assertEquals("ix_keep_me,ix_savedimage_id_checksum,ix_savedimage_usagenotfounddate", query(
                "SELECT string_agg(indexname, ',' ORDER BY indexname) FROM pg_indexes WHERE tablename = 'savedimage' AND indexname LIKE 'ix%'"));
    }

    private static void upgrade() {
        // A new manager with its own revision DAO and lock manager for each call, so no manager
        // state carries between upgrades.
        RestoUpgradeManager manager = new RestoUpgradeManager(classes, configuration, new RevisionDaoImpl(), new DbLockManager());
        manager.createOrUpgradeDatabase();
        manager.assertDatabaseIsUpToDate();
    }

    private static void exec(String sql) throws Exception {
        try (Connection connection = RestoDataSource.USER_CONNECTION.create()) {
            DBUtil.execute(connection, sql);
        }
    }

    private static <T> T query(String sql) throws Exception {
        try (Connection connection = RestoDataSource.USER_CONNECTION.create()) {
            // The caller's type decides T; a wrong expected type fails at the assignment or in the
            // comparison.
            return new QueryBuilder(sql).uniqueResult(connection, null);
        }
    }
}
