/*
 * Carries one replication batch: the revision interval, replicated-class config, source/target
 * pair, model change set, and the exported entities serialized as update items. On export,
 * setEntitiesExport turns live entities and deletion records into update items and downgrades
 * their XML to modelChangeSet in a chain edition. On import, readEntitiesExport upgrades and
 * deserializes them again: while loadedEntities is null it can stop with
 * ReplicationPreloadRequiredException, and once setLoadedEntities has supplied a map, a later call
 * takes the preloaded branch instead. Transient fields hold per-run state that processors share
 * through getContextLocal and the flags, and the inner per-department contexts of a call-center
 * target reuse that same state.
 */
package resto.replication;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.Transient;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.CachedEntityInfo;
import resto.RestoProperties;
import resto.back.sales.ItemSaleEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.AbstractMemoryEntityManager;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.EntitiesCutoffStrategies;
import resto.db.EntitiesExport;
import resto.db.EntitiesReferenceChecker;
import resto.db.EntitiesUpdateItem;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.db.UpdatableConversionContext;
import resto.db.deleted.DeletedEntityInfo;
import resto.replication.processor.DataProcessorsChain;
import resto.utils.DateUtils;
import resto.utils.collect.IdentityHashSet;
import resto.utils.log4j.RestoLogger;
import resto.utils.log4j.RestoLoggerForLevel;

/**
 * Результат репликации.
 * Содержит интервал ревизий для выборки новых сущностей,
 * конфиг реплицируемых классов, экспортированные
 * сущности и сущности, на которые ссылаются экспортированные.
 */
@DataClass
public class ReplicationResult implements ReplicationContext {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Ревизия от которой произведен экспорт
     */
    private int revisionFrom;

    /**
     * Ревизия на которой остановлена выборка экспортируемых сущностей
     */
    private int revisionTo;

    /**
     * Дата начала
     */
    private @Nullable Date dateFrom;

    /**
     * Экспортируемые сущности, сериализованные в EntitiesUpdateItem
     */
    private @javax.validation.constraints.NotNull @NotNull List<EntitiesUpdateItem> updateItems = Lists.newArrayList();

    /**
     * Сущности которые ср импорте не были найден
     */
    private @DefaultNull @Nullable List<EntitiesUpdateItem> missingReferencedItems = Lists.newArrayList();

    /**
     * Конфиг
     * @see ReplicationConfig
     * хранит в себе имена экспортируемых классов и наборы их полей
     */
    private @NotNull ByValue<ReplicationConfig> config;

    /**
     * Пара источник/приемник
     */
    private @javax.validation.constraints.NotNull @NotNull SourceTargetPair sourceTargetPair;

    /**
     * Набор изменений модели, по которому выполняются апгрейд и даунгрейд XML
     */
    private final @javax.validation.constraints.NotNull @NotNull Set<String> modelChangeSet = Sets.newHashSet();

    /**
     * Список id отсутствующих сущностей необходимых при импорте
     */
    private final @Transient @NotNull Set<CachedEntityInfo> missingEntitiesInfo = Sets.newHashSet();

    /**
     * Дополнительно вычисленные на середине процесса удаленные сущности
     */
    private final @Transient @NotNull Set<CachedEntity> additionalDeletedEntities = Sets.newHashSet();

    /**
     * Определенные при обработке переменные которые нужно передать дальше в остальные алгоритмы
     */
    private final @Transient Map<Object, Object> contextVariables = Maps.newHashMap();

    /**
     * One inner context per additional call-center department; only
     * createReplicationResultForSpecifiedModelChangeSet fills it, and only for a non-chain
     * call-center target.
     */
    private final @javax.validation.constraints.NotNull @Transient
    Collection<ReplicationContext> callCenterSlaveContextsPerDepartment = new ArrayList<>();

    /**
     * Результат предварительной загрузки сущностей
     */
    private @Nullable @Transient Map<Guid, CachedEntity> loadedEntities = null;

    /**
     * Флаг что сущности в БД на предмет необходимости их создания уже проверялись
     */
    private @Transient boolean alreadyCheckedEntitiesInDb = false;
    /**
     * Shared with inner contexts: their setter writes this same field, so a change made through
     * any context is seen by all of them.
     */
    private @Transient boolean needCheckIseWithDiscountsInDb = false;

    /**
     * ISE, на которые уже применялся ItemSaleEventDiscountProcessor.
     */
    private @Transient Set<Guid> iseProcessedByItemSaleEventDiscountProcessor = new HashSet<>();

    /**
     * Inner contexts never read this; they always report false for repeat replication and ignore
     * the setter.
     */
    private @Transient boolean repeatIncomingReplication = false;

    /**
     * Only the outer result can report true; CallCenterReplicationResultInternal always returns
     * false.
     */
    private @Transient boolean dataExportRepeated = false;

    /**
     * Список отделов по бд для фильтрации
     */
    private final Set<Guid> targetDepartmentsForFiltering = Sets.newHashSet();

    /**
     * Дополнительные отделы и ревизии их экспорта для call center
     */
    private final @DefaultNull @Nullable Map<Guid, Integer> additionalDepartmentsRevisions = new HashMap<>();

    /**
     * Leaves config and sourceTargetPair unset, so getReplicationConfig and toString throw
     * NullPointerException until those fields are filled.
     */
    @ConstructorWithoutArgs
    protected ReplicationResult() {
    }

	/**
	 * The change set and missing-entity info are copied into this object's own final sets, so
	 * later changes to the arguments do not affect it.
	 */
	protected ReplicationResult(int revisionFrom, int revisionTo,
									  @NotNull ReplicationConfig config,
									  @NotNull SourceTargetPair sourceTargetPair,
									  @NotNull Set<String> modelChangeSet,
									  @NotNull Collection<CachedEntityInfo> missingEntitiesInfo) {
        this.revisionFrom = revisionFrom;
        this.revisionTo = revisionTo;
        this.sourceTargetPair = sourceTargetPair;
        this.config = new ByValue<>(config);
        this.modelChangeSet.addAll(modelChangeSet);
        // For a store target, its own RMS department becomes the first filtering department; for a
        // chain node the set stays empty and getTargetDepartmentsForFiltering falls back to the
        // single target department.
        if (!sourceTargetPair.getTarget().isChainNode())
            this.targetDepartmentsForFiltering.add(sourceTargetPair.getTarget().getRmsDepartment().getId());
        this.missingEntitiesInfo.addAll(missingEntitiesInfo);
    }

    /**
     * Uses the model change set currently reported by DataReplicator and no missing-entity info;
     * unlike the other factory it never adds call-center department contexts, and dateFrom stays
     * null.
     */
    public static ReplicationResult createReplicationResultForCurrentModel(RevisionConfig revisions,
                                                                    int rmsRevisionTo,
                                                                    @NotNull ReplicationConfig config,
                                                                    @NotNull SourceTargetPair sourceTargetPair) {
        return new ReplicationResult(
                revisions.getMainRevisionFrom(),
                rmsRevisionTo,
                config,
                sourceTargetPair,
                RestoServiceLocator.get(DataReplicator.class).getCurrentModelChangeSet(),
                Collections.emptySet());
    }

    /**
     * A null missingEntitiesInfo is replaced by an empty set before reaching the constructor.
     */
    public static ReplicationResult createReplicationResultForSpecifiedModelChangeSet(RevisionConfig revisions,
                                                                    int rmsRevisionTo,
                                                                    @NotNull ReplicationConfig config,
                                                                    @NotNull SourceTargetPair sourceTargetPair,
                                                                    Set<String> modelChangeSet,
                                                                    @Nullable Collection<CachedEntityInfo> missingEntitiesInfo) {
        ReplicationResult replicationResult = new ReplicationResult(
                revisions.getMainRevisionFrom(),
                rmsRevisionTo,
                config,
                sourceTargetPair,
                modelChangeSet,
                missingEntitiesInfo == null ? Collections.emptySet() : missingEntitiesInfo);

        ServerNode targetNode = sourceTargetPair.getTarget();
        // Call-center handling applies only to a non-chain target whose RMS department is a call
        // center and only when RevisionConfig lists additional departments.
        if (!targetNode.isChainNode() && targetNode.getRmsDepartment().isCallCenter()) {
            Map<Guid, Integer> refreshRevisions = revisions.getAdditionalDepartmentsRevisions();
            if (refreshRevisions != null && !refreshRevisions.isEmpty()) {
                for (Map.Entry<Guid, Integer> entry : refreshRevisions.entrySet()) {
                    Guid departmentId = entry.getKey();
                    // Each department gets its own revisionFrom but the shared revisionTo, while
                    // the map records rmsRevisionTo: with refresh entry D1→40 and rmsRevisionTo
                    // 100, the inner context covers 40..100 and additionalDepartmentsRevisions
                    // holds D1→100. Every department is also added to the filtering set.
                    replicationResult.callCenterSlaveContextsPerDepartment.add(replicationResult.new CallCenterReplicationResultInternal(departmentId, entry.getValue()));
                    replicationResult.targetDepartmentsForFiltering.add(departmentId);
                    replicationResult.additionalDepartmentsRevisions.put(departmentId, rmsRevisionTo);
                }
            }
        }
        return replicationResult;
    }

    @Override
    public @NotNull ReplicationConfig getReplicationConfig() {
        return config.value();
    }

    @Override
    public int getRevisionFrom() {
        return revisionFrom;
    }

    public void setRevisionFrom(int revisionFrom) {
        this.revisionFrom = revisionFrom;
    }

    @Override
    public int getRevisionTo() {
        return revisionTo;
    }

    public void setRevisionTo(int revisionTo) {
        this.revisionTo = revisionTo;
    }

    /**
     * Deserializes missingReferencedItems into the referenced list and updateItems into the
     * existing list, with deletions from both going into one deleted list; the branch taken
     * depends on whether loadedEntities has been set.
     */
    @Transactional
    public EntitiesExport<CachedEntity> readEntitiesExport(@NotNull DataProcessorsChain processorsChain, @NotNull RestoLogger logger) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // тут могут быть классы которые надлежит загружать полностью в память для любых импортов
        Set<String> forceLoadClasses = RestoServiceLocator.get(RestoProperties.class).getReplicationForceLoadClasses();

        UpdatableConversionContext context = UpdatableConversionContext.newInstance(em);
        // The forced loader loads an entity only when the entity manager is an
        // AbstractMemoryEntityManager and the class's simple name is among the force-load classes;
        // in every other case it returns null.
        context.setForcedEntityLoader((entityClass, id) -> {
            CachedEntity loaded = null;
            if (em instanceof AbstractMemoryEntityManager && forceLoadClasses.contains(entityClass.getSimpleName())) {
                loaded = ((AbstractMemoryEntityManager) em).getOrLoadCachedEntity(entityClass, id);
            }
            return loaded;
        });

        List<CachedEntity> existingEntities = new ArrayList<>(updateItems.size());
        List<CachedEntity> referencedEntities = new ArrayList<>();
        List<DeletedEntityInfo> deletedEntities = new ArrayList<>();

        // First pass: the preload classes are computed from the processors chain and the model
        // change set, and log messages are gathered per class name for the debug output below.
        if (loadedEntities == null) {
            Map<String, List<String>> logMessages = new HashMap<>();
            Set<String> allClassesToPreload = ReplicationHelper.getAllClassesToPreload(processorsChain, modelChangeSet, logMessages);
            // Missing referenced items are read before the main items, so entities they define are
            // already in the context when updateItems are deserialized.
            if (CollectionUtils.isNotEmpty(missingReferencedItems)) {
                readEntitiesExport(context, referencedEntities, deletedEntities, missingReferencedItems, allClassesToPreload);
            }
            readEntitiesExport(context, existingEntities, deletedEntities, updateItems, allClassesToPreload);

            // If any entities of preload classes were met, the work of this pass is dropped: the
            // exception carries them together with an identity set of the context's uninitialized
            // entities.
            Set<CachedEntity> preloadEntities = ReplicationHelper.getPreloadEntities(context, allClassesToPreload);
            if (!preloadEntities.isEmpty()) {
                // Debug messages are written only for classes that actually have entities to
                // preload, not for every candidate class.
                if (logger.isDebugEnabled()) {
                    Set<String> classesToPreload = preloadEntities.stream().map(e -> e.getClass().getSimpleName()).collect(Collectors.toSet());
                    for (String cls : classesToPreload) {
                        List<String> messages = logMessages.get(cls);
                        if (messages != null) {
                            RestoLoggerForLevel logger1 = logger.debug;
                            messages.forEach(logger1::format);
                        }
                    }
                }
                throw new ReplicationPreloadRequiredException(preloadEntities, new IdentityHashSet<>(context.getUninitializedEntities()), logger);
            }
        } else {
            // Second pass: with an empty preload set, readEntitiesExport restores no XML; the
            // loaded entities are given to the entity manager before deserialization and injected
            // into the context after it.
            Set<String> allClassesToPreload = Collections.emptySet();
            LOG.debug("Proceeding import after entities preload");
            em.putNonCachedEntities(loadedEntities);
            if (CollectionUtils.isNotEmpty(missingReferencedItems)) {
                readEntitiesExport(context, referencedEntities, deletedEntities, missingReferencedItems, allClassesToPreload);
            }
            readEntitiesExport(context, existingEntities, deletedEntities, updateItems, allClassesToPreload);
            ReplicationHelper.injectEntitiesToContext(context, loadedEntities);
        }

        // Entities still uninitialized after reading are logged, and the reference check is
        // limited to created entities that did get initialized; the identity set compares objects
        // by reference, not by equals.
        if (!context.getUninitializedEntities().isEmpty()) {
            LOG.warn.format("There are uninitialized entities after deserialization, reference check will probably fail: %s", context.getUninitializedEntities());
            Set<CachedEntity> allowedEntities = new IdentityHashSet<>(context.getCreatedEntities());
            allowedEntities.removeAll(context.getUninitializedEntities());
            RestoServiceLocator.get(EntitiesReferenceChecker.class).validateAfterDeserialization(Iterables.concat(existingEntities, referencedEntities), allowedEntities);
        }

        return new EntitiesExport<>(existingEntities, referencedEntities, deletedEntities);
    }

    /**
     * Appends to the given lists, so both passes in the caller can share one deleted list. An item
     * whose class cannot be resolved is logged and added to neither list.
     */
    private void readEntitiesExport(@NotNull UpdatableConversionContext context,
                                    @NotNull List<CachedEntity> existingEntities,
                                    @NotNull List<DeletedEntityInfo> deletedEntities,
                                    @NotNull List<EntitiesUpdateItem> importingItems,
                                    @NotNull Set<String> classesToPreload) {
        for (EntitiesUpdateItem updateItem : importingItems) {
            String oldXml = updateItem.getXml();
            // при вычитке по хоадингу, производится апгрейд всех XML до актуального состояния модели
            if (EditionManager.INSTANCE.current().isChain() && !updateItem.isDeleted() && !updateItem.isXmlUpgraded()) {
                RestoServiceLocator.get(DataReplicator.class).getReplicationModelAdapter().upgrade(updateItem, modelChangeSet);
            }
            Class<? extends CachedEntity> cls = updateItem.tryGetEntityClass();
            if (cls == null) {
                LOG.info(String.format("Incoming entity class not found: %s[%s], IGNORED XML: %s", updateItem.getType(), updateItem.getId(), updateItem.getXml()));
                continue;
            }
            if (!updateItem.isDeleted()) {
                CachedEntity entity = updateItem.readEntity(context, cls, EntitiesCutoffStrategies.getByValueCachedEntityStrategy());
                existingEntities.add(entity);
            } else {
                deletedEntities.add(new DeletedEntityInfo(cls, updateItem.getId()));
            }
            // для предзагружаемых классов возвращаем исходный xml
            if (classesToPreload.contains(updateItem.getType())) {
                updateItem.setXml(oldXml);
                updateItem.setXmlUpgraded(false);
            }
        }
    }

    /**
     * Maps a live CachedEntity to a live item, downgraded to modelChangeSet in a chain edition,
     * and a DeletedEntityInfo to a deleted item; null throws IllegalStateException and any other
     * type throws ClassCastException.
     */
    private EntitiesUpdateItem serializeAndDowngrade(Object obj) {
        if (obj == null) {
            throw new IllegalStateException("Attempt to export null object");
        }
        if (obj instanceof CachedEntity) {
            CachedEntity entity = (CachedEntity) obj;
            EntitiesUpdateItem updateItem = EntitiesUpdateItem.newLiveItemWithUserPasswordHash(entity);
            if (EditionManager.INSTANCE.current().isChain()) {
                RestoServiceLocator.get(DataReplicator.class).getReplicationModelAdapter().downgrade(updateItem, modelChangeSet);
            }
            return updateItem;
        } else if (obj instanceof DeletedEntityInfo) {
            DeletedEntityInfo entityInfo = (DeletedEntityInfo) obj;
            return EntitiesUpdateItem.newDeletedItem(entityInfo);
        } else {
            throw new ClassCastException("Cannot serialize " + obj.getClass().getName());
        }
    }

    /**
     * Replaces both lists outright: updateItems holds the existing entities first, then the
     * deletions; missingReferencedItems is never null after this call, though it may be empty.
     */
    public void setEntitiesExport(EntitiesExport<? extends CachedEntity> entities) {
        this.updateItems = Stream.concat(entities.getExistingEntities().values().stream(), entities.getDeletedEntities().stream())
                .map(this::serializeAndDowngrade).collect(Collectors.toList());
        this.missingReferencedItems = entities.getMissingReferencedEntities().values().stream()
                .map(this::serializeAndDowngrade).collect(Collectors.toList());
    }

    @Override
    public @NotNull SourceTargetPair getSourceTargetPair() {
        return sourceTargetPair;
    }

    public void setSourceTargetPair(@NotNull SourceTargetPair sourceTargetPair) {
        this.sourceTargetPair = sourceTargetPair;
    }

    public @Nullable Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(@Nullable Date dateFrom) {
        // Stores a copy made by DateUtils.copyDate instead of the caller's Date instance.
        this.dateFrom = DateUtils.copyDate(dateFrom);
    }

    /**
     * Counts updateItems only; missing referenced items are not included.
     */
    public int getEntitiesCount() {
        return updateItems.size();
    }

    /**
     * Read-only view of the current list; setEntitiesExport replaces the list itself, so a view
     * taken earlier keeps showing the old items.
     */
    public @NotNull List<EntitiesUpdateItem> getUpdateItems() {
        return Collections.unmodifiableList(updateItems);
    }

    public @Nullable List<EntitiesUpdateItem> getMissingReferencedItems() {
        return missingReferencedItems;
    }

    /**
     * Returns the internal set itself, so callers can change it.
     */
    public @NotNull Collection<CachedEntityInfo> getMissingEntitiesInfo() {
        return missingEntitiesInfo;
    }

    @Override
    public @NotNull Set<CachedEntity> getAdditionalDeletedEntities() {
        return additionalDeletedEntities;
    }

    public void addAdditionalDeletedEntities(Collection<? extends CachedEntity> entitiesToDelete) {
        additionalDeletedEntities.addAll(entitiesToDelete);
    }

    @Override
    public @NotNull Set<String> getModelChangeSet() {
        return Collections.unmodifiableSet(modelChangeSet);
    }

    /**
     * Creates the value lazily once per owner key and caches it for later calls, including calls
     * made through inner contexts. A factory that returns null is stored as null, so it runs again
     * on every call.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getContextLocal(Object owner, Function<ReplicationContext, T> factoryFunction) {
        T value = (T) contextVariables.get(owner);
        if (value == null) {
            value = factoryFunction.apply(this);
            contextVariables.put(owner, value);
        }
        return value;
    }

    @Override
    public @Nullable DepartmentEntity getTargetDepartmentForCriteria() {
        return getSourceTargetPair().getTarget().getSingleDepartmentOrNull();
    }

    @Override
    public @Nullable Set<Guid> getTargetDepartmentsForFiltering() {
        // An empty set means a chain-node target, so the single target department is used instead;
        // the result is null when there is none.
        if (targetDepartmentsForFiltering.isEmpty()) {
            DepartmentEntity department = getTargetDepartmentForCriteria();
            return department == null ? null : Sets.newHashSet(department.getId());
        }
        return targetDepartmentsForFiltering;
    }

    @Override
    public boolean isAlreadyCheckedEntitiesInDb() {
        return alreadyCheckedEntitiesInDb;
    }

    public void setAlreadyCheckedEntitiesInDb(boolean alreadyCheckedEntitiesInDb) {
        this.alreadyCheckedEntitiesInDb = alreadyCheckedEntitiesInDb;
    }

    @Override
    public boolean isNeedCheckIseWithDiscountsInDb() {
        return needCheckIseWithDiscountsInDb;
    }

    @Override
    public void setNeedCheckIseWithDiscountsInDb(boolean needCheckIseWithDiscountsInDb) {
        this.needCheckIseWithDiscountsInDb = needCheckIseWithDiscountsInDb;
    }

    @Override
    public void addIseToItemsProcessedByItemSaleEventDiscountProcessor(@NotNull ItemSaleEvent ise) {
        this.iseProcessedByItemSaleEventDiscountProcessor.add(ise.getId());
    }

    @Override
    public boolean isIseAlreadyProcessedByItemSaleEventDiscountProcessor(@NotNull ItemSaleEvent ise) {
        return iseProcessedByItemSaleEventDiscountProcessor.contains(ise.getId());
    }

    public @Nullable Map<Guid, Integer> getAdditionalDepartmentsRevisions() {
        return additionalDepartmentsRevisions;
    }

    /**
     * A union view over two new hash sets; neither class overrides equals, so contexts compare by
     * identity and the order is not defined.
     */
    public Collection<ReplicationContext> getAllContexts() {
        return Sets.union(Sets.newHashSet(this), Sets.newHashSet(callCenterSlaveContextsPerDepartment));
    }

    public Collection<ReplicationContext> getCallCenterSlaveContextsPerDepartment() {
        return callCenterSlaveContextsPerDepartment;
    }

    public @Nullable Map<Guid, CachedEntity> getLoadedEntities() {
        return loadedEntities;
    }

    /**
     * A non-null map switches readEntitiesExport to its preloaded branch on the next call.
     */
    public void setLoadedEntities(@Nullable Map<Guid, CachedEntity> loadedEntities) {
        this.loadedEntities = loadedEntities;
    }

    public boolean isRepeatReplication() {
        return repeatIncomingReplication;
    }

    @Override
    public void setRepeatReplication(boolean repeatIncomingReplication) {
        this.repeatIncomingReplication = repeatIncomingReplication;
    }

    @Override
    public boolean isDataExportRepeated() {
        return dataExportRepeated;
    }

    public void setDataExportRepeated(boolean dataExportRepeated) {
        this.dataExportRepeated = dataExportRepeated;
    }

    @Override
    public String toString() {
        // Reports how many classes the config holds and how many update items there are, not the
        // entities themselves.
        return String.format("ReplicationResult{%s, config.classes: %d, revisions: %d..%d, updateItems: %d}",
                sourceTargetPair, config.value().getClasses().size(), revisionFrom, revisionTo, updateItems.size());
    }

    /**
     * A per-department view of the outer result: it has its own revisionFrom and target department
     * and always-false repeat flags, and delegates everything else, including all shared mutable
     * state, to the enclosing instance.
     */
    public class CallCenterReplicationResultInternal implements ReplicationContext {
        //Ревизия репликации для дополнительного отдела.
        private final Integer revision;
        //Дополнительный отдел для которого идет репликация.
        private final DepartmentEntity departmentEntity;

        public CallCenterReplicationResultInternal(Guid depId, Integer revision) {
            this.revision = revision;
            // The department is fetched through EntityManager once, when the context is built.
            this.departmentEntity = RestoServiceLocator.get(EntityManager.class).get(DepartmentEntity.class, depId);
        }

        @Override
        public @NotNull ReplicationConfig getReplicationConfig() {
            return ReplicationResult.this.getReplicationConfig();
        }

        @Override
        public int getRevisionFrom() {
            return revision;
        }

        @Override
        public int getRevisionTo() {
            return ReplicationResult.this.getRevisionTo();
        }

        @Override
        public SourceTargetPair getSourceTargetPair() {
            return ReplicationResult.this.getSourceTargetPair();
        }

        public Date getDateFrom() {
            return ReplicationResult.this.getDateFrom();
        }

        @Override
        public Set<String> getModelChangeSet() {
            return ReplicationResult.this.getModelChangeSet();
        }

        public @Nullable Collection<CachedEntityInfo> getMissingEntitiesInfo() {
            return ReplicationResult.this.getMissingEntitiesInfo();
        }

        @Override
        public @NotNull Set<CachedEntity> getAdditionalDeletedEntities() {
            return ReplicationResult.this.getAdditionalDeletedEntities();
        }

        @Override
        public <T> T getContextLocal(Object owner, Function<ReplicationContext, T> factoryFunction) {
            return ReplicationResult.this.getContextLocal(owner, factoryFunction);
        }

        /**
         * Returns this context's own department, whereas getTargetDepartmentsForFiltering below
         * returns the outer set with every department in it.
         */
        @Override
        public @Nullable DepartmentEntity getTargetDepartmentForCriteria() {
            return departmentEntity;
        }

        @Override
        public Set<Guid> getTargetDepartmentsForFiltering() {
            return ReplicationResult.this.getTargetDepartmentsForFiltering();
        }

        public @Nullable Map<Guid, Integer> getAdditionalDepartmentsRevisions() {
            return ReplicationResult.this.getAdditionalDepartmentsRevisions();
        }

        /**
         * Unlike the outer result, this lists only itself, not the other department contexts.
         */
        public Collection<ReplicationContext> getAllContexts() {
            return Collections.singletonList(this);
        }

        public boolean isRepeatReplication() {
            return false;
        }

        /**
         * The flag is ignored; isRepeatReplication stays false.
         */
        @Override
        public void setRepeatReplication(boolean repeatReplication) {
        }

        @Override
        public boolean isDataExportRepeated() {
            return false;
        }

        @Override
        public boolean isAlreadyCheckedEntitiesInDb() {
            return ReplicationResult.this.isAlreadyCheckedEntitiesInDb();
        }

        @Override
        public boolean isNeedCheckIseWithDiscountsInDb() {
            return ReplicationResult.this.isNeedCheckIseWithDiscountsInDb();
        }

        /**
         * Writes the outer flag, so the new value holds for the outer result and every department
         * context.
         */
        @Override
        public void setNeedCheckIseWithDiscountsInDb(boolean needCheckIseWithDiscountsInDb) {
            ReplicationResult.this.setNeedCheckIseWithDiscountsInDb(needCheckIseWithDiscountsInDb);
        }

        /**
         * The outer set of processed sale-event ids is shared, so an event marked through one
         * context counts as processed in all.
         */
        @Override
        public void addIseToItemsProcessedByItemSaleEventDiscountProcessor(@NotNull ItemSaleEvent ise) {
            ReplicationResult.this.addIseToItemsProcessedByItemSaleEventDiscountProcessor(ise);
        }

        @Override
        public boolean isIseAlreadyProcessedByItemSaleEventDiscountProcessor(@NotNull ItemSaleEvent ise) {
            return ReplicationResult.this.isIseAlreadyProcessedByItemSaleEventDiscountProcessor(ise);
        }
    }
}
