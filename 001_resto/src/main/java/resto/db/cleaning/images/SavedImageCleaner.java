/*
 * Within one transaction, gathers the ids that every WithSavedImage entity refers to, then scans
 * each SavedImage row once to set or clear its usageNotFoundDate so it matches that set, and
 * deletes the rows whose mark predates the cutoff. The mark lives in the database, so the waiting
 * period runs across daily calls; an image first found unused is only marked, never deleted, in
 * the same run.
 */
package resto.db.cleaning.images;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.images.WithSavedImage;
import resto.config.tableseditor.SavedImage;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.hibernate.HibernateSession;
import resto.utils.log4j.RestoLogger;

/**
 * Removes the saved images no entity refers to. An image found unused is marked first and removed
 * only when still unused {@link #KEEP_UNUSED_DAYS} later, as clients may refer to it meanwhile
 * (an image used again loses its mark).
 */
public final class SavedImageCleaner {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    private static final SavedImageCleaner INSTANCE = new SavedImageCleaner();
    private static final int KEEP_UNUSED_DAYS = 30;

    private SavedImageCleaner() {
    }

    @NotNull
    public static SavedImageCleaner getSingleton() {
        return INSTANCE;
    }

    public void doCleaning() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // The cutoff is taken once before the transaction: with 30 days, an image marked 40 days
        // ago is older than the cutoff and goes, while one marked 20 days ago stays.
        Date removeBefore = Date.from(Instant.now().minus(KEEP_UNUSED_DAYS, ChronoUnit.DAYS));
        em.runTransacted(() -> {
            Set<Guid> used = new HashSet<>();
            em.getAll(WithSavedImage.class).forEach(entity -> used.addAll(entity.getImageIds()));
            List<SavedImage> unusedLong = new ArrayList<>();
            java.sql.Connection connection = HibernateSession.getJDBCConnection();
            // One timestamp for all images marked in this run, so they reach the cutoff together.
            Date now = new Date();
            new QueryBuilder("SELECT id, usageNotFoundDate FROM SavedImage").executeQuery(connection, rs -> {
                while (rs.next()) {
                    Guid id = DBUtil.getGuid(rs, "id", connection);
                    Timestamp since = rs.getTimestamp("usageNotFoundDate");
                    // Mark and use disagree in two cases: used but marked (the mark is cleared),
                    // and unused but unmarked (marked with now). Used and unmarked needs nothing;
                    // unused and already marked falls to the age check.
                    if (used.contains(id) != (since == null)) {
                        new QueryBuilder("UPDATE SavedImage SET usageNotFoundDate = ? WHERE id = ?",
                                since == null ? now : null, id).executeUpdate(connection);
                    } else if (since != null && since.before(removeBefore)) {
                        // Loaded as an entity through the current Hibernate session, because
                        // deleteAll takes entities, not ids.
                        unusedLong.add(HibernateSession.get().get(SavedImage.class, id));
                    }
                }
            });
            LOG.info.format("Removing %d saved images unused since before %s", unusedLong.size(), removeBefore);
            em.deleteAll(unusedLong);
        });
    }
}
