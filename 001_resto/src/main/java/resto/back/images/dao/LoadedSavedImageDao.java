/*
 * Reads the checksum of every saved image in one query and returns them keyed by image id.
 */
package resto.back.images.dao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.Projections;
import org.jetbrains.annotations.NotNull;

import resto.config.tableseditor.SavedImage;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;

public class LoadedSavedImageDao extends SavedImageDao {
    /** The checksum of every saved image, by image id; in the thread's session. */
    @NotNull
    public Map<Guid, String> loadCheckSums() {
        // The projection selects only the id and checksum columns, so no image data is loaded.
        @SuppressWarnings("unchecked")
        List<Object[]> rows = HibernateSession.get().createCriteria(SavedImage.class)
                .setProjection(Projections.projectionList().add(Entity.ID.value()).add(SavedImage.CHECK_SUM.value()))
                .list();
        Map<Guid, String> result = new HashMap<>();
        // Each row holds the id at index 0 and the checksum at index 1, in the order the
        // projection added them. An empty table gives an empty map.
        rows.forEach(row -> result.put((Guid) row[0], (String) row[1]));
        return result;
    }
}
