/*
 * Checks how QuickLabels instances are looked up by department and restaurant section inside one
 * transaction. The global pages, with a null section, are created when missing, while section
 * pages are not. When two global instances exist, the lookup returns the one with the smaller id,
 * and the DAO registered in the service locator returns both.
 */
package resto.front.setup;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.chain.corporation.Department;
import resto.config.RestaurantSection;
import resto.core.RestoServiceLocator;
import resto.db.DbEntityManager;
import resto.db.Guid;
import resto.db.TestDbEntityManager;
import resto.db.hibernate.TestDatabase;
import resto.front.setup.dao.LoadedQuickLabelsDao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class QuickLabelsTest {
    @BeforeAll
    static void createDatabase() throws Exception {
        TestDatabase.create();
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        TestDatabase.drop();
    }

    @Test
    void onlyTheGlobalPagesAreMadeOnDemandAndDuplicatesYieldTheFirst() {
        DbEntityManager em = TestDbEntityManager.start();
        // The DAO is built on the same entity manager as the transaction below, so it sees the
        // instances made there.
        RestoServiceLocator.register(LoadedQuickLabelsDao.class, new LoadedQuickLabelsDao(em));
        Department department = new Department() { };
        department.setId(Guid.next());
        RestaurantSection section = new RestaurantSection() { };
        section.setId(Guid.next());
        em.runTransacted(() -> {
            // The second call returns the same object instead of making another global instance.
            QuickLabels global = QuickLabels.getInstance(department, null);
            assertSame(global, QuickLabels.getInstance(department, null));
            // With true as the third argument, a missing section instance gives null; the
            // two-argument form throws NullPointerException instead.
            assertNull(QuickLabels.getInstance(department, section, true));
            assertThrows(NullPointerException.class, () -> QuickLabels.getInstance(department, section));

            // A newly constructed instance is found by the lookup within the same transaction.
            QuickLabels sectionPages = new QuickLabels(Guid.next(), department, section);
            assertSame(sectionPages, QuickLabels.getInstance(department, section));
            QuickLabels duplicate = new QuickLabels(Guid.next(), department);
            // Ids are random, so the expected result is whichever of the two ids compares lower.
            QuickLabels first = global.getId().compareTo(duplicate.getId()) < 0 ? global : duplicate;
            assertSame(first, QuickLabels.getInstance(department, null, false));
            assertEquals(2, RestoServiceLocator.get(LoadedQuickLabelsDao.class).getQuickLabels(department, null).size());
        });
    }
}
