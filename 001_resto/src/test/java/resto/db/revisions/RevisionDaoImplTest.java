/*
 * Runs RevisionDaoImpl calls inside HibernateSession.exec against a test database that is created
 * once for the class and dropped afterwards.
 */
package resto.db.revisions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TestDatabase;

class RevisionDaoImplTest {
    @BeforeAll
    static void createDatabase() throws Exception {
        TestDatabase.create();
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        TestDatabase.drop();
    }

    @Test
    void globalRevisionStartsAtZeroAndOnlyMovesForward() {
        RevisionDaoImpl dao = new RevisionDaoImpl();
        // Before initDbVersion has run there is no revision row, so reading the global revision
        // throws.
        assertThrows(IllegalStateException.class, () -> HibernateSession.exec(dao::getGlobalRevision));
        // The first init creates the row and answers revision 0.
        assertEquals(0, (int) HibernateSession.exec(dao::initDbVersion));
        HibernateSession.exec(() -> dao.updateGlobalRevision(5));
        // A lower value after 5 is ignored, so the global revision stays at 5.
        HibernateSession.exec(() -> dao.updateGlobalRevision(3));
        assertEquals(5, (int) HibernateSession.exec(dao::getGlobalRevision));
        HibernateSession.exec(() -> dao.updateMaxCleanedRevision(4));
        assertEquals(4, (int) HibernateSession.exec(dao::getMaxCleanedRevision));
        // A second start keeps the row and its revision.
        assertEquals(5, (int) HibernateSession.exec(dao::initDbVersion));
    }
}
