/*
 * Plays two installations sharing one database lock, HOLDER and OTHER, on a single monitoring
 * connection. installation() sets a new server home and SystemEnvironment before each manager
 * first acts, so the two are different instances. The lock goes through acquire, a refused acquire
 * and renewals. Then comes takeover after its break time is pushed back, detection by the old
 * holder, and a FATAL database check. Release and reacquire close the sequence.
 */
package resto.db.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.core.SystemEnvironment;
import resto.db.PredefinedGuids;
import resto.db.datasource.RestoDataSource;
import resto.db.hibernate.TestDatabase;
import resto.watchdog.CheckResult;
import resto.watchdog.DatabaseChecker;
import resto.watchdog.ProblemSeverity;

/** Two installations on one database: the lock stays with a living holder and passes from a gone one. */
class DbLockManagerTest {
    private static final DbLockManager HOLDER = new DbLockManager();
    private static final DbLockManager OTHER = new DbLockManager();

    @BeforeAll
    static void createDatabase() throws Exception {
        TestDatabase.create();
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        // Clears the server home set by installation() so it does not carry over to later test
        // classes in the same JVM.
        System.clearProperty("server-home");
        TestDatabase.drop();
    }

    @Test
    void aLivingHolderKeepsTheLockAndAGoneOneLosesIt() throws Exception {
        try (Connection c = RestoDataSource.MONITORING_CONNECTION.create()) {
            installation();
            HOLDER.initialize(c);
            HOLDER.acquireLock(c, PredefinedGuids.DB_LOCK_GLOBAL.getId());
            // A new server home before OTHER's first call, so OTHER is a different instance from
            // HOLDER.
            installation();
            RestoException refused = assertThrows(RestoException.class, () -> OTHER.acquireLock(c, PredefinedGuids.DB_LOCK_GLOBAL.getId()));
            assertTrue(refused.getMessage().startsWith("Database is locked by another server"));
            // The first renewal after acquiring reports a timestampBreak; an immediate second one
            // reports none.
            assertNotNull(HOLDER.renewLock(c, PredefinedGuids.DB_LOCK_GLOBAL.getId()).getTimestampBreak());
            assertNull(HOLDER.renewLock(c, PredefinedGuids.DB_LOCK_GLOBAL.getId()).getTimestampBreak());

            assertThrows(RestoException.class, () -> OTHER.acquireLock(c, PredefinedGuids.DB_LOCK_GLOBAL.getId()));
            // Shifts the stored timestampBreak 61 seconds back; after that, OTHER's acquire
            // succeeds where it was just refused.
            c.createStatement().execute("UPDATE DBLock SET timestampBreak = timestampBreak - interval '61 seconds'");
            DBLock taken = OTHER.acquireLock(c, PredefinedGuids.DB_LOCK_GLOBAL.getId());
            // HOLDER finds out at its next renewal; the exception carries the lock row now stored,
            // with OTHER's instance id.
            DbLockStolenException stolen = assertThrows(DbLockStolenException.class,
                    () -> HOLDER.renewLock(c, PredefinedGuids.DB_LOCK_GLOBAL.getId()));
            assertEquals(taken.getInstanceId(), stolen.getExistingDbLock().getInstanceId());
            // A check built on HOLDER, whose lock was taken, reports FATAL.
            CheckResult check = new DatabaseChecker(RestoServiceLocator.get(RestoProperties.class), HOLDER, true).performCheck();
            assertEquals(ProblemSeverity.FATAL, check.getSeverity());

            OTHER.releaseLock(c, PredefinedGuids.DB_LOCK_GLOBAL.getId());
            assertNotNull(HOLDER.acquireLock(c, PredefinedGuids.DB_LOCK_GLOBAL.getId()));
        }
    }

    /** A new installation (server home) for the next lock manager that asks who it is. */
    private static void installation() throws Exception {
        System.setProperty("server-home", Files.createTempDirectory("resto-home").toString());
        RestoServiceLocator.register(SystemEnvironment.class, new SystemEnvironment(RestoServiceLocator.get(RestoProperties.class)));
    }
}
