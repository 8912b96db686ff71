package resto.back.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.core.SystemEnvironment;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.DeletedEntity;
import resto.db.EntitiesUpdateItem;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.deleted.DeletedEntityInfo;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TypedCriteria;
import resto.db.metadata.ClassResolver;
import resto.db.revisions.RevisionDao;
import resto.db.revisions.RevisionManager;
import resto.utils.WithLocalRevision;

/**
 * Builds the entity updates clients poll for and lets them wait for the next commit. Reads the
 * cache and the DeletedEntity rows, so it runs inside a transaction of the entity manager.
 */
public class UpdateManager {
    @NotNull
    private final EntityManager entityManager;
    @NotNull
    private final RevisionDao revisionDao;
    @NotNull
    private final RevisionManager revisionManager;

    public UpdateManager(@NotNull EntityManager entityManager, @NotNull RevisionDao revisionDao, @NotNull RevisionManager revisionManager) {
        this.entityManager = entityManager;
        this.revisionDao = revisionDao;
        this.revisionManager = revisionManager;
    }

    /** The update of every type the client type receives. */
    @NotNull
    public EntitiesUpdate getUpdate(int fromRevision, @Nullable String clientType, boolean useRawEntities) {
        return getUpdate(fromRevision, Context.getIncludedTypes(clientType), clientType, useRawEntities);
    }

    /**
     * The entities of the classes changed after {@code fromRevision} and the ids of those deleted
     * since, in local revision order. A client older than the last cleaning of DeletedEntity rows
     * (or holding nothing) gets every entity instead, as a full update. Items carry the document
     * of the entity, which is the only form this server sends.
     */
    @NotNull
    public EntitiesUpdate getUpdate(int fromRevision, @NotNull Collection<Class<? extends PersistedEntity>> classes,
                                    @Nullable String clientType, boolean useRawEntities) {
        int revision = revisionManager.getMaxCommittedRevision();
        Guid instanceId = RestoServiceLocator.get(SystemEnvironment.class).getInstanceId();
        if (fromRevision >= revision) {
            return new EntitiesUpdate(revision, instanceId, false);
        }
        boolean full = fromRevision <= 0 || fromRevision < revisionDao.getMaxCleanedRevision();
        List<EntitiesUpdateItem> items = new ArrayList<>();
        for (Class<? extends PersistedEntity> cls : classes) {
            for (PersistedEntity entity : entityManager.getAll(cls)) {
                if (entity.getClass() == cls && (full || entity.getRevision() > fromRevision) && entity.getRevision() <= revision) {
                    EntitiesUpdateItem item = EntitiesUpdateItem.newRawItem(entity.getId(), entity, entity.isDeleted());
                    item.setRevision(entity.getRevision());
                    item.setRevisionPart(entity.getRevisionPart());
                    items.add(item);
                }
            }
        }
        if (!full && !classes.isEmpty()) {
            items.addAll(getDeletedItems(fromRevision, revision, classes));
        }
        items.sort(WithLocalRevision.LOCAL_REVISION_COMPARATOR);
        return new EntitiesUpdate(revision, instanceId, full, items);
    }

    @NotNull
    private static List<EntitiesUpdateItem> getDeletedItems(int fromRevision, int toRevision,
                                                            @NotNull Collection<Class<? extends PersistedEntity>> classes) {
        ClassResolver resolver = RestoServiceLocator.get(ClassResolver.class);
        List<String> names = classes.stream().map(resolver::getName).collect(Collectors.toList());
        List<DeletedEntity> rows = HibernateSession.exec(() -> TypedCriteria.forClass(DeletedEntity.class)
                .add(Restrictions.gt("revision", fromRevision))
                .add(Restrictions.le("revision", toRevision))
                .add(Restrictions.in("entityType", names))
                .list());
        List<EntitiesUpdateItem> items = new ArrayList<>();
        for (DeletedEntity row : rows) {
            Class<? extends CachedEntity> cls = resolver.forName(row.getEntityType()).asSubclass(CachedEntity.class);
            EntitiesUpdateItem item = EntitiesUpdateItem.newDeletedItem(new DeletedEntityInfo(cls, row.getId()));
            item.setRevision(row.getRevision());
            items.add(item);
        }
        return items;
    }

    /**
     * Waits until a revision after {@code fromRevision} is committed, or the timeout passes. Must be
     * called outside transactions: a waiting transaction would keep every commit out.
     */
    public void waitForData(@Nullable String clientType, int fromRevision, int timeoutMillis, boolean useRawEntities) {
        try {
            revisionManager.waitForRevisionAfter(fromRevision, timeoutMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The entities with the ids that the client type receives, each whole; unknown ids are left out. */
    @NotNull
    public Collection<ByValue<PersistedEntity>> getFilteredEntitiesByIds(@NotNull List<Guid> ids, @Nullable String clientType) {
        Set<Class<? extends PersistedEntity>> types = Context.getIncludedTypes(clientType);
        return ids.stream()
                .map(id -> entityManager.get(PersistedEntity.class, id))
                .filter(Objects::nonNull)
                .filter(entity -> types.contains(entity.getClass()))
                .map(ByValue::wrap)
                .collect(Collectors.toList());
    }
}
