package resto.replication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.AbstractMemoryEntityManager;
import resto.db.CachedEntity;
import resto.db.DeletedEntity;
import resto.db.EntitiesExport;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.QueryBuilder;
import resto.db.deleted.DeletedEntityInfo;
import resto.db.hibernate.HibernateConfiguration;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TypedCriteria;
import resto.db.metadata.ClassResolver;
import resto.db.revisions.RevisionDao;
import resto.replication.conversion.ModelChangeAdapter;
import resto.replication.conversion.ReplicationModelAdapter;
import resto.replication.dao.ReplicationDao;
import resto.replication.export.RevisionSelector;
import resto.replication.export.SelectedRevision;
import resto.replication.processor.DataProcessor;
import resto.replication.processor.DataProcessorActionKey;
import resto.replication.processor.DataProcessorsChain;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/**
 * This build's side of replication: its adapters and processors, and the model change set it
 * announces to peers (the ids of both, as a peer skips a processor whose id it knows as well as
 * an adapter); it builds the packages for a peer and applies those a peer sends.
 */
public class DataReplicator {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final ReplicationModelAdapter replicationModelAdapter;
    @NotNull
    private final List<DataProcessor<?>> processors;
    @NotNull
    private final SortedSet<String> currentModelChangeSet;

    public DataReplicator(@NotNull List<ModelChangeAdapter> adapters, @NotNull List<DataProcessor<?>> processors) {
        this.replicationModelAdapter = new ReplicationModelAdapter(adapters);
        this.processors = List.copyOf(processors);
        SortedSet<String> changeSet = new TreeSet<>(replicationModelAdapter.getCurrentModelChangeSet());
        processors.stream().map(DataProcessor::getChangeId).filter(Objects::nonNull).forEach(changeSet::add);
        this.currentModelChangeSet = Collections.unmodifiableSortedSet(changeSet);
    }

    @NotNull
    public ReplicationModelAdapter getReplicationModelAdapter() {
        return replicationModelAdapter;
    }

    @NotNull
    public Set<String> getCurrentModelChangeSet() {
        return currentModelChangeSet;
    }

    /**
     * The package of the entities of the classes changed or deleted after {@code revisionFrom} (the
     * forced classes: all of them) up to the last exportable revision, as the processors let them
     * go to the pair's target; in the target's model change set, or this build's when it is null.
     */
    @NotNull
    public ReplicationResult export(@NotNull SourceTargetPair pair, int revisionFrom, @NotNull List<String> classNames,
                                    @Nullable Set<String> targetModelChangeSet, @NotNull Set<String> forcedClasses) {
        return RestoServiceLocator.get(EntityManager.class).callTransactedReadonly(() -> {
            RevisionConfig revisions = new RevisionConfig(revisionFrom, null);
            int revisionTo = RestoServiceLocator.get(RevisionDao.class).getMaxExportableRevision();
            ReplicationConfig config = new ReplicationConfig(classNames);
            ReplicationResult result = targetModelChangeSet == null
                    ? ReplicationResult.createReplicationResultForCurrentModel(revisions, revisionTo, config, pair)
                    : ReplicationResult.createReplicationResultForSpecifiedModelChangeSet(revisions, revisionTo, config, pair,
                    targetModelChangeSet, null);
            DataProcessorsChain chain = new DataProcessorsChain(processors, result);
            ClassResolver resolver = RestoServiceLocator.get(ClassResolver.class);
            List<Class<? extends CachedEntity>> classes = classNames.stream()
                    .map(name -> resolver.forName(name).asSubclass(CachedEntity.class)).collect(Collectors.toList());
            Set<Guid> departments = result.getTargetDepartmentsForFiltering();
            SelectedRevision selected = new RevisionSelector(RestoServiceLocator.get(HibernateConfiguration.class))
                    .getSelectedRevisions(classes, departments == null ? Set.of() : departments);
            Map<DataProcessorActionKey, Integer> filtered = new HashMap<>();
            List<CachedEntity> existing = new ArrayList<>();
            List<DeletedEntityInfo> deleted = new ArrayList<>();
            for (Class<? extends CachedEntity> cls : classes) {
                int from = forcedClasses.contains(cls.getSimpleName()) ? 0 : revisionFrom;
                Pair<Integer, Integer> maxMin = selected.getRevisions().get(cls);
                if (maxMin.getFirst() != null && maxMin.getFirst() > from) {
                    for (CachedEntity entity : getChanged(cls, from, revisionTo, chain.getCriterion(cls))) {
                        if (chain.process(entity, null, LOG.debug, LOG.trace, filtered) == EntityReplicationAction.REPLICATE) {
                            existing.add(entity);
                        }
                    }
                }
                Integer deletedMax = selected.getDeletedEntitiesRevisions().get(cls);
                if (deletedMax != null && deletedMax > from) {
                    TypedCriteria.forClass(DeletedEntity.class)
                            .add(Restrictions.gt("revision", from)).add(Restrictions.le("revision", revisionTo))
                            .add(Restrictions.eq("entityType", resolver.getName(cls))).list()
                            .forEach(row -> deleted.add(new DeletedEntityInfo(cls, row.getId())));
                }
            }
            result.setEntitiesExport(new EntitiesExport<>(existing, List.of(), deleted));
            LOG.info.format("Exported %s", result);
            return result;
        });
    }

    /** The entities of exactly the class with a revision in (from, to]: held ones, or rows of its table. */
    @NotNull
    private static List<? extends CachedEntity> getChanged(@NotNull Class<? extends CachedEntity> cls, int from, int to,
                                                         @Nullable Criterion criterion) {
        if (PersistedEntity.class.isAssignableFrom(cls)) {
            return RestoServiceLocator.get(EntityManager.class).getAll(cls).stream()
                    .filter(e -> e.getClass() == cls && e.getRevision() > from && e.getRevision() <= to)
                    .collect(Collectors.toList());
        }
        TypedCriteria<? extends CachedEntity> criteria = TypedCriteria.forClass(cls)
                .add(Replicatable.REVISION_PROPERTY.greaterThan(from)).add(Replicatable.REVISION_PROPERTY.lessOrEquals(to));
        return (criterion == null ? criteria : criteria.add(criterion)).list();
    }

    /**
     * Saves the entities of a peer's package and deletes those it names deleted, as the processors
     * let it, in one transaction (repeated once with the entities it needs loaded, when asked).
     */
    public void importResult(@NotNull ReplicationResult result) {
        AbstractMemoryEntityManager em = RestoServiceLocator.get(AbstractMemoryEntityManager.class);
        DataProcessorsChain chain = new DataProcessorsChain(processors, result);
        Map<DataProcessorActionKey, Integer> filtered = new HashMap<>();
        ReplicationHelper.runAndTryPreloadIfNeeded(result, () -> em.runTransacted(() -> {
            EntitiesExport<CachedEntity> export = result.readEntitiesExport(chain, LOG);
            for (CachedEntity entity : export.getExistingEntities().values()) {
                if (chain.process(entity, export, LOG.debug, LOG.trace, filtered) == EntityReplicationAction.REPLICATE) {
                    chain.beforeEntitySavingOrUpdating(entity);
                    // An entity the cache leaves out (an old document) is updated, not saved again.
                    em.getOrLoadCachedEntity(entity.getClass(), entity.getId());
                    em.mergeSaveOrUpdate(entity);
                    chain.afterEntitySavedOrUpdated(em.getStrict(CachedEntity.class, entity.getId()));
                }
            }
            for (DeletedEntityInfo info : export.getDeletedEntities()) {
                CachedEntity entity = em.getOrLoadCachedEntity(info.getEntityClass(), info.getId());
                if (entity != null && chain.isDeletionAllowed(entity, LOG) && chain.beforeEntityDeletion(entity)) {
                    em.deleteAll(List.of(entity));
                    chain.afterEntityDeleted(entity);
                }
            }
        }));
        LOG.info.format("Imported %s", result);
    }

    /**
     * Removes the DeletedEntity rows that every peer the node sends to holds (clients older than
     * that revision get full updates from then on) and keeps the revision they end at.
     */
    public void cleanDeletedEntities(@NotNull ServerNode source) {
        RevisionDao revisionDao = RestoServiceLocator.get(RevisionDao.class);
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            int revision = RestoServiceLocator.get(ReplicationDao.class).getRevisionHeldByAllTargets(source);
            if (revision > revisionDao.getMaxCleanedRevision()) {
                new QueryBuilder("DELETE FROM DeletedEntity WHERE revision <= ?", revision).executeUpdate(HibernateSession.getJDBCConnection());
                revisionDao.updateMaxCleanedRevision(revision);
            }
        });
    }
}
