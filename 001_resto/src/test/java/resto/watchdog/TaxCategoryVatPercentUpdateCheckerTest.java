/*
 * Checks the watchdog for scheduled VAT changes against a real test database. A tax category row
 * with 18% and a next rate of 20% is written with SQL, and a due update task is saved. The checker
 * then warns, and after the due tasks run the rate is 20%, the next rate is cleared, the check
 * succeeds, and only the task planned for later remains.
 */
package resto.watchdog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.back.store.TaxCategory;
import resto.config.scheduler.SimpleContinuousScheduledTask;
import resto.config.scheduler.TaxCategoryVatPercentUpdateTask;
import resto.db.DbEntityManager;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.TestDbEntityManager;
import resto.db.datasource.RestoDataSource;
import resto.db.hibernate.TestDatabase;

/** A scheduled VAT change is reported until its task applies it. */
class TaxCategoryVatPercentUpdateCheckerTest {
    /**
     * The database lives for the whole class: created once before the test and dropped after it.
     */
    @BeforeAll
    static void createDatabase() throws Exception {
        TestDatabase.create();
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        TestDatabase.drop();
    }

    @Test
    void scheduledChangeIsReportedUntilTheTaskAppliesIt() throws Exception {
        Guid id = Guid.next();
        try (Connection connection = RestoDataSource.USER_CONNECTION.create()) {
            // The category is written as a raw entity row with XML before the entity manager
            // starts, and getStrict then reads it back.
            new QueryBuilder("INSERT INTO entity (id, type, revision, xml) VALUES (?, 'TaxCategory', 1, ?)", id,
                    "<r><id>" + id + "</id><name><customValue>VAT</customValue></name><vatPercent>18</vatPercent>"
                            + "<nextVatPercent>20</nextVatPercent></r>").executeUpdate(connection);
        }
        DbEntityManager em = TestDbEntityManager.start();
        TaxCategory category = em.getStrict(TaxCategory.class, id);
        // The task is saved inside a transaction, with its start time at the present moment, so it
        // is already due.
        TaxCategoryVatPercentUpdateTask task = em.callTransacted(() -> {
            TaxCategoryVatPercentUpdateTask created = new TaxCategoryVatPercentUpdateTask(new Date(), category);
            created.save();
            return created;
        });
        TaxCategoryVatPercentUpdateChecker checker = new TaxCategoryVatPercentUpdateChecker();
        CheckResult scheduled = checker.performCheck();
        assertEquals(ProblemSeverity.WARNING, scheduled.getSeverity());
        // The warning names the category with its current rate, 18%, not the one still to come.
        assertTrue(scheduled.getDescription().contains("VAT (18%)"), scheduled.getDescription());

        // A task planned later waits; the due one runs and, not coming again, is removed.
        em.runTransacted(() -> new TaxCategoryVatPercentUpdateTask(new Date(System.currentTimeMillis() + 3_600_000), category).save());
        SimpleContinuousScheduledTask.runDueTasks();
        // compareTo is used so that the scale of the stored rate does not matter.
        assertEquals(0, new BigDecimal(20).compareTo(em.getStrict(TaxCategory.class, id).getVatPercentRaw()));
        assertNull(em.getStrict(TaxCategory.class, id).getNextVatPercent());
        assertEquals(CheckResult.SUCCESS, checker.performCheck());
        // Fresh entity managers read the tasks as stored: the run task is gone and the one planned
        // an hour later is the single one left.
        assertNull(TestDbEntityManager.start().get(TaxCategoryVatPercentUpdateTask.class, task.getId()));
        assertEquals(1, TestDbEntityManager.start().getAll(TaxCategoryVatPercentUpdateTask.class).size());
    }
}
