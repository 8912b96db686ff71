/*
 * Server component that keeps saved-image revisions and a checksum cache in step with committed
 * entities that implement WithSavedImage. initialize registers it as a before-commit listener on
 * the memory entity manager and loads the stored checksums, so commits reach onCommit only after
 * that. On each commit, image ids of created entities and ids newly added to updated entities are
 * marked for a revision bump and have their current checksums cached. Ids kept by an update are
 * bumped only when the DAO checksum differs from the cached one. Deleted entities trigger no work.
 * Marking builds placeholder SavedImage objects and passes them to the entity manager.
 */
package resto.back.images;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.images.dao.LoadedSavedImageDao;
import resto.back.images.dao.SavedImageDao;
import resto.config.ServerComponent;
import resto.config.tableseditor.SavedImage;
import resto.core.RestoServiceLocator;
import resto.db.AbstractMemoryEntityManager;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.TransactionCommitListener;
import resto.db.hibernate.HibernateSession;
import resto.rpc.NotTransacted;
import resto.utils.log4j.RestoLogger;

/**
 * Обновляем ревизии и кэш контрольных сумм для сохраненных картинок
 */
public class WithSavedImageOnCommitListener implements ServerComponent, TransactionCommitListener<CachedEntity> {

    /**
     * Shared zero-length payload for the placeholder SavedImage objects built for bumping, so they
     * carry the image id but none of the stored picture bytes.
     */
    private static final byte[] EMPTY_IMAGE_DATA = {};

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Image id to last known checksum. This is the baseline that kept ids are compared against in
     * onCommit. It is not final because initialize swaps in the map loaded from the database.
     */
    private Map<Guid, String> checkSumCache;

    private final AbstractMemoryEntityManager em;

    public WithSavedImageOnCommitListener(AbstractMemoryEntityManager em) {
        this.checkSumCache = new HashMap<>();
        this.em = em;
    }

    @Override
    @NotTransacted
    public void initialize() {
        em.addBeforeTransactionCommitListener(this);
        // Replaces the empty constructor map with whatever loadCheckSums returns, run inside a
        // Hibernate session.
        checkSumCache = HibernateSession.exec(() ->
                RestoServiceLocator.get(LoadedSavedImageDao.class).loadCheckSums()
        );
    }

    @Override
    public void onCommit(Set<CachedEntity> created,
                         Map<CachedEntity, ByValue<CachedEntity>> backup,
                         Set<CachedEntity> deleted) {

        // For a created entity every image id is new, so all are bumped and cached without any
        // checksum comparison.
        for (CachedEntity entity : created) {
            if (entity instanceof WithSavedImage) {
                final Set<Guid> imageIds = ((WithSavedImage) entity).getImageIds();
                if (LOG.isTraceEnabled()) {
                    if(!imageIds.isEmpty()){
                        LOG.trace.format(
                                "Creating %s@%s, new image ids: %s",
                                entity.getClass().getSimpleName(),
                                entity.getId(),
                                imageIds
                        );
                    }
                }
                putImagesToBumpRevisionIfNeeded(imageIds, em);
                putToCache(imageIds);
            }
        }

        //изменяем checkSum если используем старый, но он обновился
        for (Map.Entry<CachedEntity, ByValue<CachedEntity>> entry : backup.entrySet()) {
            CachedEntity newEntity = entry.getKey();
            if (newEntity instanceof WithSavedImage) {
                // The backup map pairs each updated entity with its state from before the
                // transaction. The cast below assumes that old copy also implements
                // WithSavedImage.
                CachedEntity originalEntity = entry.getValue().value();
                final Set<Guid> newImageIds = ((WithSavedImage) newEntity).getImageIds();
                Set<Guid> originalImageIds = ((WithSavedImage) originalEntity).getImageIds();

                // новые идентификаторы только
                Set<Guid> difference = Sets.difference(newImageIds, originalImageIds);

                if (LOG.isTraceEnabled()) {
                    if(!difference.isEmpty()){
                        LOG.trace.format(
                                "Updating %s@%s, new imageIds: %s",
                                newEntity.getClass().getSimpleName(),
                                newEntity.getId(),
                                difference
                        );
                    }
                }
                putImagesToBumpRevisionIfNeeded(difference, em);
                putToCache(difference);

                // Copy of the old ids kept only where they are also in the new ids. With the
                // example above this is {B}, the ids whose image data may have changed in place.
                Set<Guid> notChangedIds = new HashSet<>(originalImageIds);
                notChangedIds.retainAll(newImageIds);

                // если не изменились, то могут быть с новыми двнными
                if (LOG.isTraceEnabled()) {
                    if(!notChangedIds.isEmpty()) {
                        LOG.trace.format(
                                "Updating %s@%s, old imageIds: %s",
                                newEntity.getClass().getSimpleName(),
                                newEntity.getId(),
                                notChangedIds
                        );
                    }
                }

                // изображения, у которых контрольная сумма изменилась
                final Set<Guid> notChangedIdsToBumpRevision = new HashSet<>();
                for (final Guid imageId : notChangedIds) {
                    String dbCheckSum = RestoServiceLocator.get(SavedImageDao.class).getCheckSum(imageId);
                    // A missing cache entry yields null, so any non-null database checksum counts
                    // as changed and the image is bumped.
                    String cachedCheckSum = checkSumCache.getOrDefault(imageId, null);

                    // A null database checksum skips the id. Example: cached "x" and database "y"
                    // bumps the id and caches "y"; database "x" does nothing.
                    if (dbCheckSum != null && !dbCheckSum.equals(cachedCheckSum)) {
                        notChangedIdsToBumpRevision.add(imageId);
                        checkSumCache.put(imageId, dbCheckSum);

                        if (LOG.isTraceEnabled()) {
                            LOG.trace.format("Updating checkSumCache image = %s, checkSum = %s",
                                    imageId,
                                    dbCheckSum
                            );
                        }
                    }
                }

                if (LOG.isTraceEnabled()) {
                    if(!notChangedIdsToBumpRevision.isEmpty()) {
                        LOG.trace.format(
                                "Updating %s@%s, old imageIds with new checkSum: %s",
                                newEntity.getClass().getSimpleName(),
                                newEntity.getId(),
                                notChangedIdsToBumpRevision
                        );
                    }
                }

                putImagesToBumpRevisionIfNeeded(notChangedIdsToBumpRevision, em);
            }
        }

        for (CachedEntity entity : deleted) {
            // удалённые сущности не обрабатываются
        }
    }

    /**
     * Looks up each id's checksum through SavedImageDao and stores it, including a null result,
     * overwriting any earlier cache entry.
     */
    private void putToCache(Set<Guid> imageIds) {
        imageIds.forEach(id -> {
            String checkSum = RestoServiceLocator.get(SavedImageDao.class).getCheckSum(id);
            checkSumCache.put(id, checkSum);

            if (LOG.isTraceEnabled()) {
                LOG.trace.format("Updating checkSumCache image = %s, checkSum = %s", id, checkSum);
            }
        });
    }

    /**
     * Помечает изображения для увеличения их ревизии
     *
     * @param em - хранилище данных
     */
    public static void putImagesToBumpRevisionIfNeeded(@NotNull final Set<Guid> imageIds,
                                                       @NotNull final EntityManager em) {
        // An empty set makes no call to the entity manager. This method is static and touches no
        // listener state, so it works with any EntityManager.
        if (!imageIds.isEmpty()) {

            Set<CachedEntity> savedImagesToBumpRevision = new HashSet<>();

            // выполняем обновление ревизий
            imageIds.forEach(imageId -> {
                // One placeholder per id, carrying only the id and the empty byte array, not the
                // real image.
                final SavedImage savedImage = new SavedImage(imageId, EMPTY_IMAGE_DATA);
                savedImagesToBumpRevision.add(savedImage);
            });

            em.putNonCachedEntitiesToBumpRevision(savedImagesToBumpRevision);

        }

    }
}
