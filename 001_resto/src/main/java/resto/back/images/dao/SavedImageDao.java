package resto.back.images.dao;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.config.tableseditor.SavedImage;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;

/** Reads saved images' checksums without reading their data. */
public class SavedImageDao {
    /** The image's checksum, or null if there is no such image. */
    @Nullable
    public String getCheckSum(@NotNull Guid imageId) {
        return HibernateSession.exec(() -> (String) HibernateSession.get().createCriteria(SavedImage.class)
                .add(Entity.ID.isEqualTo(imageId))
                .setProjection(SavedImage.CHECK_SUM.value())
                .uniqueResult());
    }
}
