/*
 * Supports replication import by loading from the database the stored state of entities that the
 * import data references or replaces, and by checking for entities that fall into a closed period.
 * getAllClassesToPreload gathers class names from server settings, processors and adapters, and
 * getPreloadEntities uses them to pick entities from a conversion context. injectEntitiesToContext
 * copies the loaded state back into that context. The call wrappers run an import action; when it
 * throws ReplicationPreloadRequiredException or ImportEntitiesInClosedPeriodException, they load
 * or check the entities in a separate Hibernate session, store the results on the
 * ReplicationResult and run the action once more. Every database pass is timed with a Profiler and
 * summarized in the log.
 */
package resto.replication;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.hibernate.ObjectNotFoundException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.RestoProperties;
import resto.brand.out.BrandInfo;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.TypesUtil;
import resto.db.UpdatableConversionContext;
import resto.db.filter.DbGuidsFilter;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.CachedEntityLoader;
import resto.front.order.discount.ItemSaleEventDiscount;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.conversion.ModelChangeAdapter;
import resto.replication.processor.DataProcessor;
import resto.replication.processor.DataProcessorsChain;
import resto.rpc.NotTransacted;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.utils.Pair;
import resto.utils.collect.IdentityHashSet;
import resto.utils.log4j.LoggingMultiMap;
import resto.utils.log4j.RestoLogger;
import resto.utils.log4j.RestoLoggerForLevel;
import resto.utils.profiling.Profiler;
import resto.utils.reflect.ReflectionUtil;

public class ReplicationHelper {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Per-class number of found or not-found referenced-entity messages that go to error or debug
     * level; once a class reaches it, the rest go to trace.
     */
    private static final int MAX_SPAM_COUNT = 5;
    /**
     * Count of load failures for one class that stops the loop in loadEntitiesFromDbInternal; also
     * the most failure examples listed in the thrown message.
     */
    private static final int MAX_LINES_COUNT = 20;

    /**
     * Picks the context entities whose state must be read from the database. Uninitialized
     * entities qualify when their class's loader requires preload. Created entities qualify only
     * when, in addition, the class simple name is in classesToPreload. Entities the EntityManager
     * already contains are skipped. The result is an identity set, so an entity found in both
     * groups appears once and is counted with the uninitialized ones. An empty set means nothing
     * has to be loaded.
     */
    @UsesDB
    @NotNull
    public static Set<CachedEntity> getPreloadEntities(@NotNull UpdatableConversionContext conversionContext,
                                                        @NotNull Set<String> classesToPreload) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // Все неинициализированные, но еще не закэшированные сущности
        Map<Class<CachedEntity>, Boolean> preloadRequiredCached = new HashMap<>();
        Map<Class<CachedEntity>, Collection<CachedEntity>> uninitializedEntitiesByClass = new HashMap<>();
        // The filter memoizes the loader's preload flag per data class in preloadRequiredCached,
        // so each loader is asked once. Accepted entities are grouped by data class only to build
        // the log counts.
        conversionContext.getUninitializedEntities().stream()
                .filter(
                        entity -> !em.contains(entity) &&
                                preloadRequiredCached
                                        .computeIfAbsent(
                                                TypesUtil.getDataClass(entity),
                                                cls -> AllEntityLoaders.getEntityLoader(cls).isPreloadRequired()
                                        )
                )
                .forEach(
                        entity -> uninitializedEntitiesByClass
                                .computeIfAbsent(
                                        TypesUtil.getDataClass(entity),
                                        cls -> new ArrayList<>()
                                )
                                .add(entity)
                );

        // Все созданные, но еще не закэшированные сущности
        Map<Class<CachedEntity>, Boolean> preloadRequiredNotCached = new HashMap<>();
        Map<Class<CachedEntity>, Collection<CachedEntity>> createdEntitiesByClass = new HashMap<>();
        // Same grouping for created entities, with its own memo map because this rule also
        // requires the class simple name to be listed. A class whose loader needs preload but is
        // not in classesToPreload is left out.
        conversionContext.getCreatedEntities().stream()
                .filter(
                        entity -> !em.contains(entity) &&
                                preloadRequiredNotCached
                                        .computeIfAbsent(
                                                TypesUtil.getDataClass(entity),
                                                cls -> {
                                                    return AllEntityLoaders.getEntityLoader(cls).isPreloadRequired() &&
                                                            classesToPreload.contains(cls.getSimpleName());
                                                }
                                        )
                )
                .forEach(
                        entity -> createdEntitiesByClass
                                .computeIfAbsent(
                                        TypesUtil.getDataClass(entity),
                                        cls -> new ArrayList<>()
                                )
                                .add(entity)
                );

        // Объединяем сущности
        Set<CachedEntity> preloadEntities = new IdentityHashSet<>();
        // Сначала неинициализированные
        uninitializedEntitiesByClass.values().forEach(preloadEntities::addAll);
        // Taken before created entities are added so the two totals can be told apart. For
        // example, 3 uninitialized entities, then 2 created ones of which 1 is already in the set,
        // give a size of 4 and a created total of 4 - 3 = 1.
        int uninitializedEntitiesByClassTotal = preloadEntities.size();
        // Потом созданные
        createdEntitiesByClass.values().forEach(preloadEntities::addAll);
        int createdEntitiesByClassTotal = preloadEntities.size() - uninitializedEntitiesByClassTotal;

        // The debug summary is built only when debug is enabled, since formatCounts walks both
        // maps.
        if (preloadEntities.isEmpty()) {
            LOG.trace("Loading from DB: no non-cached entities to preload, skipping force load");

        } else if (LOG.isDebugEnabled()) {
            LOG.debug.format("Loading from DB: %d uninitialized: %s, %d preload required: %s",
                    uninitializedEntitiesByClassTotal, formatCounts(uninitializedEntitiesByClass),
                    createdEntitiesByClassTotal, formatCounts(createdEntitiesByClass));
        }

        return preloadEntities;
    }

    /**
     * Builds the ordered set of class simple names whose encountered entities must be preloaded.
     * For each name it appends to logMessages the reasons the name was chosen. Sources are taken
     * in this order: the menu-change-document setting, forced classes from settings, processors of
     * the chain, then model adapters for modelChangeSet. The set merges repeated names, while
     * every reason stays in the name's list.
     */
    @NotNull
    static Set<String> getAllClassesToPreload(@NotNull DataProcessorsChain processorsChain,
                                              @NotNull Set<String> modelChangeSet,
                                              @NotNull Map<String, List<String>> logMessages) {
        RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);

        Set<String> classesToPreload = new LinkedHashSet<>();

        // В зависимости от настроек сервера
        int menuChangeDocumentLoadDaysOffset = restoProperties.getMenuChangeDocumentLoadDaysOffset();
        // A zero or positive offset forces TreeMenuChangeDocument into the set. This is checked
        // before the preload-enabled switch, so it applies even when replication preload is
        // disabled.
        if (menuChangeDocumentLoadDaysOffset >= 0) {
            String className = TreeMenuChangeDocument.class.getSimpleName();
            classesToPreload.add(className);
            logMessages.computeIfAbsent(className, key -> new ArrayList<>())
                    .add(String.format("Preload of all encountered entities of class '%s' was forced by server settings: " +
                            "menu-change-document-load-days-offset=%d", className, menuChangeDocumentLoadDaysOffset));
        }

        // Предзагрузка сущностей может быть отключена настройками сервера
        if (!restoProperties.isReplicationEntitiesPreloadEnabled()) {
            // With preload disabled, the result holds at most the TreeMenuChangeDocument name
            // added above.
            return classesToPreload;
        }

        // По настройкам сервера все сущности указанных класов должны быть загрузжены
        Set<String> classesToForcedPreload = restoProperties.getReplicationEntitiesPreloadForced();
        // Each forced class gets one message that lists the whole forced set.
        for (String cls : classesToForcedPreload) {
            logMessages.computeIfAbsent(cls, key -> new ArrayList<>())
                    .add(String.format("Preload of all encountered entities of class '%s' was forced by server settings: " +
                            "replication-entities-preload-enabled=%s", cls, String.join(", ", classesToForcedPreload)));
        }
        classesToPreload.addAll(classesToForcedPreload);

        // Обрабатываем процессоры, котрые требуют загрузки
        Map<Class<?>, List<DataProcessor<?>>> classesToPreloadFromProcessors =
                processorsChain.getProcessorsRequirePreload();

        // One log message is added per requesting processor, but the class name is added once.
        // Keys become simple names, so classes with equal simple names in different packages merge
        // into one entry.
        for (Map.Entry<Class<?>, List<DataProcessor<?>>> entry : classesToPreloadFromProcessors.entrySet()) {
            String classToPreload = entry.getKey().getSimpleName();

            List<DataProcessor<?>> processors = entry.getValue();
            for (DataProcessor<?> processor : processors) {
                logMessages.computeIfAbsent(classToPreload, key -> new ArrayList<>())
                        .add(String.format("Preload of all encountered entities of class '%s' was requested by processor %s[%s]",
                                classToPreload, processor.getClass().getSimpleName(), processor.getChangeId()));
            }

            classesToPreload.add(classToPreload);
        }

        // Обрабатываем адаптеры, которые требуют загрузки
        Map<String, List<ModelChangeAdapter>> classesToPreloadFromAdapters = RestoServiceLocator.get(DataReplicator.class)
                .getReplicationModelAdapter().getClassesToPreload(modelChangeSet);

        // Adapters already report class names as strings, chosen for the changes in
        // modelChangeSet.
        for (Map.Entry<String, List<ModelChangeAdapter>> entry : classesToPreloadFromAdapters.entrySet()) {
            String classToPreload = entry.getKey();

            List<ModelChangeAdapter> adapters = entry.getValue();
            for (ModelChangeAdapter adapter : adapters) {
                logMessages.computeIfAbsent(classToPreload, key -> new ArrayList<>())
                        .add(String.format("Preload of all encountered entities of class '%s' was requested by adapter %s[%s]",
                                classToPreload, adapter.getClass().getSimpleName(), adapter.getChangeId()));
            }

            classesToPreload.add(classToPreload);
        }

        return classesToPreload;
    }

    /**
     * Formats group sizes per class. For example, two Dish entities and one Store entity give
     * "[Dish x 2, Store x 1]", in HashMap iteration order.
     */
    private static String formatCounts(@NotNull Map<Class<CachedEntity>, ? extends Collection<?>> entitiesByClass) {
        return entitiesByClass.entrySet().stream()
                .map(entry -> String.format("%s x %d", entry.getKey().getSimpleName(), entry.getValue().size()))
                .collect(Collectors.joining(", ", "[", "]"));
    }

    /**
     * Выполняет действие; при {@link ReplicationPreloadRequiredException} загружает нужные сущности из БД
     * и выполняет действие повторно.
     */
    public static void runAndTryPreloadIfNeeded(ReplicationResult result, Runnable mainAction) {
        // The Runnable is adapted into a Supplier whose result 0 is discarded, so both entry
        // points share one retry path.
        callAndTryPreloadIfNeeded(result, () -> {
            mainAction.run();
            return 0;
        });
    }

    /**
     * Runs action with at most one preload retry. The first attempt runs with no loaded entities
     * on result. If it throws ReplicationPreloadRequiredException, the entities named by the
     * exception are loaded, stored on result, and the action runs again. A preload exception from
     * the retry is not caught and propagates. Each attempt goes through callAndCheckInDbIfNeeded,
     * so a closed-period check can also rerun the action inside either attempt.
     */
    @Nullable
    public static <T> T callAndTryPreloadIfNeeded(ReplicationResult result, Supplier<T> action) {
        try {
            // Сбрасываем ранее загруженные сущности
            result.setLoadedEntities(null);
            return callAndCheckInDbIfNeeded(result, action);

        } catch (ReplicationPreloadRequiredException e) {
            // Загружаем недостающие сущности из БД и повторяем импорт
            result.setLoadedEntities(Objects.requireNonNull(loadEntitiesFromDb(e)));

            LOG.debug.format("Restarting replication import after entities preload: %s", e.getMessage());
            return callAndCheckInDbIfNeeded(result, action);
        }
    }

    /**
     * Runs action and, on ImportEntitiesInClosedPeriodException, checks the suspect entities in
     * the database. If any of them is found, the DisplayableException from checkEntitiesInDb ends
     * the call. Otherwise discounts of the affected item sale events are added to result, the flag
     * marking the check as done is set, and the action runs once more. An exception from that
     * second run propagates.
     */
    @Nullable
    public static <T> T callAndCheckInDbIfNeeded(ReplicationResult result, Supplier<T> action) {
        try {
            return action.get();

        } catch (ImportEntitiesInClosedPeriodException e) {
            // Импорт затрагивает закрытый период: проверяем наличие сущностей в БД,
            // если они найдены - бросается DisplayableException
            checkEntitiesInDb(e.getDbMightContainInClosedPeriod());
            // Reached only after the check passed, so discounts are added only when the import
            // goes on.
            addDeletedEntitiesIfNeeded(result, e);

            LOG.debug.format(e, "Restarting replication import after entities id check in DB");
            // Запоминаем, что проверка в БД уже выполнена
            result.setAlreadyCheckedEntitiesInDb(true);
            return action.get();
        }
    }

    /**
     * Loads the entities carried by the exception; its uninitialized set lets the loader tell
     * referenced entities apart from entities present in the import data.
     */
    public static Map<Guid, CachedEntity> loadEntitiesFromDb(ReplicationPreloadRequiredException e) {
        return loadEntitiesFromDb(e.getPreloadEntities(), e.getUninitializedEntities());
    }

    /** Загружает из БД сущности {@code preloadEntities} в отдельной сессии Hibernate.
     * <br/>
     * Метод должен быть вызван вне транзакции.
     *
     * @return загруженные из базы сущности по их id
     */
    @NotTransacted
    private static Map<Guid, CachedEntity> loadEntitiesFromDb(@NotNull Collection<CachedEntity> preloadEntities,
                                                                                 @NotNull Set<CachedEntity> uninitializedEntities) {
        // The profiler name carries both collection sizes, e.g.
        // "ReplicationHelper.loadEntitiesFromDb(12, 3)", so timings of different calls can be told
        // apart.
        String profilerName = String.format("ReplicationHelper.loadEntitiesFromDb(%d, %d)",
                preloadEntities.size(), uninitializedEntities.size());
        LOG.debug.format("Processing '%s'", profilerName);
        Profiler profiler = new Profiler(profilerName);
        long start = profiler.begin();
        try {
            // HibernateSession.exec supplies the session for the internal loader. The profiler is
            // ended in finally, so the time is recorded even when loading throws.
            return HibernateSession.exec(() -> loadEntitiesFromDbInternal(preloadEntities, uninitializedEntities));
        } finally {
            profiler.end(start);
        }
    }

    /**
     * Loads each entity of preloadEntities by id through its class's loader and returns the found
     * ones keyed by id, in encounter order. Entities in uninitializedEntities are referenced but
     * missing from the import data. The others are present in the import data, and when one of
     * them is not found it is a new entity. Not finding an entity of either kind is not an error.
     * Any ObjectNotFoundException from a loader makes the method throw a RestoException after the
     * loop, wrapping the last such exception.
     */
    @UsesDB
    @NotNull
    private static Map<Guid, CachedEntity> loadEntitiesFromDbInternal(@NotNull Collection<CachedEntity> preloadEntities,
                                                                      @NotNull Set<CachedEntity> uninitializedEntities) {
        // Загруженные из БД сущности по их id
        Map<Guid, CachedEntity> loadedEntities = new LinkedHashMap<>();

        // Статистика для формирования человеко-понятных сообщений
        // Содержит неинициализированные сущности, существующие в БД
        Multimap<Class<?>, CachedEntity> uninitializedFound = ArrayListMultimap.create();
        // Содержит неинициализированные сущности, отсутствующие в БД
        Multimap<Class<?>, CachedEntity> uninitializedNotFound = ArrayListMultimap.create();
        // Содержит сущности, найденные в БД
        Multimap<Class<?>, CachedEntity> backupsFound = ArrayListMultimap.create();
        // Содержит сущности, не найденные в БД (новые сущности)
        Multimap<Class<?>, CachedEntity> backupsNotFound = ArrayListMultimap.create();

        // Sorted set of class names already warned about. add returns true only the first time, so
        // the disallowed-preload warning is logged once per class.
        Set<String> badClasses = new TreeSet<>();
        ObjectNotFoundException cause = null;

        // One example entity per distinct exception message, sorted by message. putIfAbsent keeps
        // the first entity for a repeated message.
        Map<String, CachedEntity> failedToLoadExamples = new TreeMap<>();
        LoggingMultiMap<String, CachedEntity> failedToLoad = new LoggingMultiMap<>();
        LoggingMultiMap<String, CachedEntity> notFoundInDb = new LoggingMultiMap<>();
        LoggingMultiMap<String, CachedEntity> foundInDb = new LoggingMultiMap<>();

        // Загружаем все явно заданные сущности
        for (CachedEntity entity : preloadEntities) {
            Class<CachedEntity> dataClass = TypesUtil.getDataClass(entity);
            String entityClassName = dataClass.getSimpleName();
            Guid entityId = entity.getId();

            LOG.trace.format("Loading %s[%s]", entityClassName, entityId);

            CachedEntityLoader loader = AllEntityLoaders.getEntityLoader(dataClass);

            // Cacheable classes may be preloaded only when their loader requires it. Otherwise the
            // entity is skipped and is neither loaded nor classified.
            if (loader.isCacheable() && !loader.isPreloadRequired()) {
                if (badClasses.add(entityClassName)) {
                    LOG.warn.format("Preloading of cached entity of %s is not allowed: %s", dataClass, entity);
                }
                continue;
            }

            CachedEntity loadedEntity;
            try {
                loadedEntity = loader.get(dataClass, entityId);

            } catch (ObjectNotFoundException e) {
                loadedEntity = null;

                // Запоминаем исключение и пример ошибки;
                // после MAX_LINES_COUNT ошибок по одному классу прекращаем загрузку
                cause = e;
                failedToLoadExamples.putIfAbsent(e.getMessage(), entity);
                // put returns a running count for the class. Once it reaches MAX_LINES_COUNT, the
                // break leaves the whole loop, not just this class. The remaining entities of
                // every class stay unloaded, and the entity that triggered the break is not
                // classified. The exception is still thrown after the loop.
                int count = failedToLoad.put(entityClassName, entity);
                if (count >= MAX_LINES_COUNT) {
                    LOG.error.format(e, "Too many errors: Referenced entity not found when loading %s[%s]", entityClassName, entityId);
                    break;
                }
                LOG.error.format(e, "Referenced entity not found when loading %s[%s]", entityClassName, entityId);
            }

            // Разбиваем сущности из backup и uninitialized
            if (uninitializedEntities.contains(entity)) {
                if (loadedEntity == null) {
                    uninitializedNotFound.put(dataClass, entity);

                    int count = notFoundInDb.put(entityClassName, entity);
                    // The first few messages per class go to error and the rest to trace, so a
                    // large import does not flood the log.
                    RestoLoggerForLevel loggerForLevel = count < MAX_SPAM_COUNT ? LOG.error : LOG.trace;
                    loggerForLevel.format("Non-cached entity %s[%s] referenced but missed in import data and not found in database!",
                            entityClassName, entityId);

                } else {
                    uninitializedFound.put(dataClass, loadedEntity);

                    int count = foundInDb.put(entityClassName, entity);
                    RestoLoggerForLevel loggerForLevel = count < MAX_SPAM_COUNT ? LOG.debug : LOG.trace;
                    loggerForLevel.format("Non-cached entity %s[%s] referenced but missed in import data; original state loaded from database: %s",
                            entityClassName, entityId, loadedEntity);

                    // The map is keyed by the loaded entity's id. An id seen twice keeps its first
                    // position in the LinkedHashMap but takes the later value.
                    loadedEntities.put(loadedEntity.getId(), loadedEntity);
                }

            } else {
                if (LOG.isTraceEnabled()) {
                    LOG.trace.format("Entity %s[%s] present in import data; original state loaded from database: %s",
                            entityClassName, entityId, loadedEntity);
                }

                if (loadedEntity == null) {
                    backupsNotFound.put(dataClass, entity);
                } else {
                    backupsFound.put(dataClass, loadedEntity);
                    loadedEntities.put(loadedEntity.getId(), loadedEntity);
                }
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug.format("Loading from DB completed (%s): requested %d entities " +
                            "include: %d backups found: %s, %d backups not found (new entities): %s, " +
                            "%d referenced: %s, %d referenced not found: %s",
                    failedToLoad.getMap().isEmpty() ? "succeeded" : "failed",
                    preloadEntities.size(),
                    backupsFound.size(), backupsFound.keys().entrySet(),
                    backupsNotFound.size(), backupsNotFound.keys().entrySet(),
                    uninitializedFound.size(), uninitializedFound.keys().entrySet(),
                    uninitializedNotFound.size(), uninitializedNotFound.keys().entrySet());
        }

        // Если что-то не удалось загрузить, бросаем исключение с примерами ошибок
        if (!failedToLoad.getMap().isEmpty() || !failedToLoadExamples.isEmpty()) {
            // Built only when some load threw. The message gives failure counts per class and up
            // to MAX_LINES_COUNT examples in message order. For example, 25 distinct messages
            // produce "20 of 25 errors shown" followed by 20 lines.
            RestoException ex = RestoException.wrap(cause).format("Failed to load from DB: %s (max %d per class), %d of %d errors shown:%n%s",
                    EntityUtil.formatEntitiesCounts(failedToLoad.getMap()),
                    MAX_LINES_COUNT,
                    Math.min(MAX_LINES_COUNT, failedToLoadExamples.size()),
                    failedToLoadExamples.size(),
                    failedToLoadExamples.entrySet().stream()
                            .limit(MAX_LINES_COUNT)
                            .map(entry -> String.format("%s[%s]: %s",
                                    entry.getValue().getClass().getSimpleName(),
                                    entry.getValue().getId(),
                                    entry.getKey()))
                            .collect(Collectors.joining(System.lineSeparator())));
            throw ex;
        }

        return loadedEntities;
    }

    /**
     * Проверяет, есть ли в базе сущности, которые могут относиться к закрытому периоду.
     * <br/>
     * Метод должен быть вызван вне транзакции.
     *
     * @throws DisplayableException если такие сущности найдены в базе
     */
    @NotTransacted
    public static void checkEntitiesInDb(Collection<CachedEntity> mightExistInClosedPeriod) {
        // Runs the cacheable-entity lookup in its own Hibernate session and treats every returned
        // pair as a conflict. This includes pairs whose database side is null because the loader
        // threw ObjectNotFoundException. buildMessagePair yields two texts. The first, after a
        // localized header naming the edition and period start date, becomes the message shown to
        // the user. The second, after a plain English header, goes into the RestoException cause
        // for the log.
        String profilerName = String.format("ReplicationHelper.checkEntitiesInDb(%d)", mightExistInClosedPeriod.size());
        LOG.debug.format("Processing '%s'", profilerName);

        Profiler profiler = new Profiler(profilerName);
        long start = profiler.begin();
        Map<CachedEntity, CachedEntity> importingExistingMap;
        try {
            // Проверяем наличие сущностей в БД
            importingExistingMap = HibernateSession.exec(() -> loadEntitiesFromDb(mightExistInClosedPeriod));
        } finally {
            profiler.end(start);
        }
        // Если найдена хотя бы одна сущность, сообщаем об ошибке
        if (!importingExistingMap.isEmpty()) {
            Pair<String, String> displayableLogsPair = ImportEntitiesInClosedPeriodException.buildMessagePair(importingExistingMap);
            String startDate = DateUtils.DATETIME_FORMAT.format(RestoServiceLocator.get(EntityManager.class).getPeriodStartDate());
            String edition;
            // The edition named in both headers depends on whether this server runs as a chain
            // instance.
            if (ServerInstance.isChain()) {
                edition = BrandInfo.CHAIN_APP_WIN;
            } else {
                edition = BrandInfo.OFFICE_APP_WIN;
            }

            String header = LocalizationUtil.getMessage(RestoServerErrors.Replication_importing_entities_in_closed_period_header, edition, startDate);
            String displayable = header + "\n" + displayableLogsPair.getFirstStrict();
            String logs = String.format("Importing entities in closed period %s, period start date: %s", edition, startDate) + "\n"
                    + displayableLogsPair.getSecondStrict();

            DisplayableException displayableException = new DisplayableException(displayable,
                    new RestoException(logs));

            throw displayableException;
        }
    }

    /**
     * Queries the discounts that belong to the item sale events reported by the exception and adds
     * them to result as additional deleted entities for the rerun of the action.
     */
    @NotTransacted
    private static void addDeletedEntitiesIfNeeded(@NotNull ReplicationResult result,
                                                   @NotNull ImportEntitiesInClosedPeriodException e) {
        // Nothing to query when the exception reported no item sale events with discounts.
        if (e.getIseWithDiscounts().isEmpty())
            return; // Bail early

        String profilerName = String.format("ReplicationHelper.checkItemSaleEventDiscountInDb(%d)", e.getIseWithDiscounts().size());
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Processing '%s'", profilerName));
        }

        Profiler profiler = new Profiler(profilerName);
        List<Guid> ids = EntityUtil.getEntitiesIds(e.getIseWithDiscounts());

        long start = profiler.begin();
        List<ItemSaleEventDiscount> allDiscountsToDelete;
        try {
            // The ids are passed to PropertyUtil.split1 together with a callback that lists the
            // discounts whose ISE is among the given part of the ids.
            allDiscountsToDelete = HibernateSession.exec(() ->
                    PropertyUtil.split1(ids, idsPart ->
                            TypedCriteria.forClass(ItemSaleEventDiscount.class)
                                    .add(ItemSaleEventDiscount.ISE.isIn(idsPart))
                                    .list()
                    ));
        } finally {
            profiler.end(start);
        }
        // The discounts are handed to result as additional deleted entities before the action runs
        // again.
        result.addAdditionalDeletedEntities(allDiscountsToDelete);
    }

    /**
     * Проверяет, какие из указанных кэшируемых сущностей уже есть в БД.
     * Не найденные в БД сущности передаются в {@link DbGuidsFilter} как ложноположительные.
     *
     * @return импортируемая сущность -> сущность из БД ({@code null}, если ссылка не найдена при загрузке)
     */
    @UsesDB
    public static Map<CachedEntity, CachedEntity> loadEntitiesFromDb(@NotNull Collection<CachedEntity> entitiesMightBeInDb) {
        Map<CachedEntity, CachedEntity> importingExistingMap = Maps.newLinkedHashMap();
        Collection<CachedEntity> notFound = new ArrayList<>();
        // Проверяем сущности в порядке имён их классов
        List<CachedEntity> entitiesMightBeInDbSorted = new ArrayList<>(entitiesMightBeInDb);
        // Sorting by the runtime class's simple name groups the lookups and trace lines by class.
        // List.sort is stable, so entities of one class keep their input order, and the result map
        // follows this order.
        entitiesMightBeInDbSorted.sort(Comparator.comparing(c -> c.getClass().getSimpleName()));
        for (CachedEntity importingEntity : entitiesMightBeInDbSorted) {
            Class<CachedEntity> dataClass = TypesUtil.getDataClass(importingEntity);
            if (LOG.isTraceEnabled()) {
                LOG.trace.format("Loading %s[%s]", dataClass.getSimpleName(), importingEntity.getId());
            }

            CachedEntityLoader loader = AllEntityLoaders.getEntityLoader(dataClass);
            // Only cacheable classes are checked. Others are skipped with a warning and appear
            // neither in the map nor in notFound.
            if (loader.isCacheable()) {
                try {
                    CachedEntity loadedEntity = loader.get(dataClass, importingEntity.getId());
                    if (loadedEntity == null) {
                        notFound.add(importingEntity);
                    } else {
                        importingExistingMap.put(importingEntity, loadedEntity);
                    }
                } catch (ObjectNotFoundException e) {
                    LOG.warn.format(e, "Referenced entity not found when loading %s[%s]", dataClass.getSimpleName(), importingEntity.getId());
                    // A loader failure is stored with a null value, so the entity still counts in
                    // the map's size, which checkEntitiesInDb tests for emptiness.
                    importingExistingMap.put(importingEntity, null);
                }
            } else {
                LOG.warn.format("Checking of non cached entity of %s is not allowed: %s", dataClass, importingEntity);
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug.format("Loading from DB completed: requested %d cached entities include: %d found, %d not found (new entities)",
                    entitiesMightBeInDb.size(), importingExistingMap.size(), notFound.size());
        }

        // Only entities whose loader returned null are reported to DbGuidsFilter; entities whose
        // loader threw are not.
        DbGuidsFilter.addFalsePositiveGuids(notFound);
        return importingExistingMap;
    }


    // Копирует состояние загруженных из БД сущностей в неинициализированные сущности контекста
    public static void injectEntitiesToContext(@NotNull UpdatableConversionContext conversionContext,
                                                @NotNull Map<Guid, CachedEntity> loadedEntities) {
        // A copy is iterated, so changes that onInitialized might make to the context's collection
        // cannot disturb the loop.
        List<CachedEntity> uninitializedEntities = new ArrayList<>(conversionContext.getUninitializedEntities());
        for (CachedEntity entity : uninitializedEntities) {
            // Entities without a loaded counterpart stay uninitialized. For the others, the
            // context's own object receives the copied state rather than being replaced, so
            // existing references to it stay valid.
            if (loadedEntities.containsKey(entity.getId())) {
                // Копируем состояние сущности из БД
                ReflectionUtil.unsafeDeepCopy(loadedEntities.get(entity.getId()), entity);

                // Помечаем сущность как инициализированную
                conversionContext.onInitialized(entity);
            }
        }
    }
}
