/*
 * Registers a class registry, a revision DAO, an executor and a revision manager in
 * RestoServiceLocator, builds a DbEntityManager from them, registers it too and loads the whole
 * database into it. Each call replaces the locator entries, so the manager started last is the one
 * other code finds.
 */
package resto.db;

import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.hibernate.HibernateSession;
import resto.db.metadata.ClassesRegistry;
import resto.db.revisions.RevisionDao;
import resto.db.revisions.RevisionDaoImpl;
import resto.db.revisions.RevisionManager;

/** Starts an entity manager on the database of {@link resto.db.hibernate.TestDatabase} as the server start does. */
public final class TestDbEntityManager {
    /**
     * Shared by every start(), so all managers use one registry.
     */
    private static final ClassesRegistry CLASSES = new ClassesRegistry();

    private TestDbEntityManager() {
    }

    /** A new manager, registered, with everything in the database loaded. */
    public static DbEntityManager start() {
        RevisionDao revisionDao = new RevisionDaoImpl();
        RestoServiceLocator.register(ClassesRegistry.class, CLASSES);
        RestoServiceLocator.register(RevisionDao.class, revisionDao);
        RestoServiceLocator.register(RestoExecutor.class, new RestoExecutor());
        // initDbVersion runs in a Hibernate session, so the test database must exist before the
        // first start().
        RevisionManager revisionManager = new RevisionManager(HibernateSession.exec(revisionDao::initDbVersion));
        RestoServiceLocator.register(RevisionManager.class, revisionManager);
        DbEntityManager em = new DbEntityManager(RestoServiceLocator.get(RestoExecutor.class), revisionDao, revisionManager, CLASSES);
        RestoServiceLocator.register(EntityManager.class, em);
        em.loadAll();
        return em;
    }
}
