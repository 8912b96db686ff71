/*
 * Checks that WithSavedImageOnCommitListener raises a saved image's revision when the cafe setup
 * first references the image, and again after the image data changes. Writing the same reference a
 * second time, with nothing changed, must leave the revision as it is. The image is saved before
 * the listener is initialized, so its first revision is only the baseline. Revisions are read back
 * from the database in read-only Hibernate sessions.
 */
package resto.back.images;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import resto.back.images.dao.LoadedSavedImageDao;
import resto.back.images.dao.SavedImageDao;
import resto.config.tableseditor.SavedImage;
import resto.core.RestoServiceLocator;
import resto.db.DbEntityManager;
import resto.db.Guid;
import resto.db.TestDbEntityManager;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TestDatabase;
import resto.front.CafeSetup;
import resto.front.InitialData;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WithSavedImageOnCommitListenerTest {
    @AfterAll
    static void dropDatabase() throws Exception {
        TestDatabase.drop();
    }

    @Test
    void anImageIsBumpedWhenFirstUsedAndWhenItsDataChanges() throws Exception {
        TestDatabase.create();
        DbEntityManager em = TestDbEntityManager.start();
        InitialData.createIfDatabaseEmpty(em);
        LoadedSavedImageDao images = new LoadedSavedImageDao();
        // One LoadedSavedImageDao instance is registered under both keys, so lookups by either
        // class reach the same object.
        RestoServiceLocator.register(SavedImageDao.class, images);
        RestoServiceLocator.register(LoadedSavedImageDao.class, images);
        SavedImage logo = new SavedImage(Guid.next(), new byte[]{1});
        em.runTransacted(logo::save);
        new WithSavedImageOnCommitListener(em).initialize();
        CafeSetup cafe = em.getSingleton(CafeSetup.class);

        int saved = revision(logo);
        useLogo(em, cafe, logo);
        int used = revision(logo);
        assertTrue(used > saved);
        useLogo(em, cafe, logo);
        assertEquals(used, revision(logo));

        // The new data is merged in a separate Hibernate session, outside the entity manager's
        // transaction, before the setup references the image again.
        logo.setData(new byte[]{2});
        HibernateSession.exec(() -> HibernateSession.get().merge(logo));
        useLogo(em, cafe, logo);
        int changed = revision(logo);
        assertTrue(changed > used);
        useLogo(em, cafe, logo);
        assertEquals(changed, revision(logo));
    }

    private static void useLogo(DbEntityManager em, CafeSetup cafe, SavedImage logo) {
        em.runTransacted(() -> {
            // Inside one transaction the setup is marked as updating, the image reference is set,
            // and update is called.
            cafe.updating();
            cafe.setRestoImage(new SavedImageInfo(logo.getId()));
            cafe.update();
        });
    }

    private static int revision(SavedImage image) {
        // The revision is read back from the database rather than from the in-memory logo object.
        return HibernateSession.execReadonly(() -> HibernateSession.get().get(SavedImage.class, image.getId()).getRevision());
    }
}
