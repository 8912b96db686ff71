/*
 * Runs an ordered list of replication processors over cached entities for one replication context,
 * handing each entity to the processors whose processing class is the entity's runtime class or a
 * supertype of it. Processors whose change id is already in the context's model change set are
 * left out of the per-class lists and the preload map, and both are built lazily on first use and
 * then reused. Each hook loops in list order and attaches the entity, processor and hook name to
 * any thrown exception before rethrowing it. Filtering and deletion checks stop at the first
 * processor that declines.
 */
package resto.replication.processor;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntitiesExport;
import resto.db.hibernate.HibernateUtil;
import resto.replication.ReplicationContext;
import resto.utils.log4j.RestoLogger;
import resto.utils.log4j.RestoLoggerForLevel;

public class DataProcessorsChain {

    /**
     * Cache from concrete entity class to its applicable processors, filled by
     * getProcessorsOfType; nothing clears it, so a later change to the context's model change set
     * does not alter lists already built.
     */
    @NotNull
    private final Map<Class<?>, List<DataProcessor<?>>> processorsByType = Maps.newHashMap();

    /**
     * Null until getProcessorsRequirePreload first runs; from then on it holds an immutable map
     * keyed by processing class.
     */
    @Nullable
    private Map<Class<?>, List<DataProcessor<?>>> processorsRequirePreload;

    /**
     * List order decides which processor runs first and therefore which one ends filtering or
     * vetoes a deletion.
     */
    @NotNull
    private final List<DataProcessor<?>> processors;

    @NotNull
    private final ReplicationContext context;

    /**
     * Passed to context.getContextLocal as the factory for the value stored under the
     * EntitiesExport key; it yields an empty reference that process() then fills with the current
     * export.
     */
    @NotNull
    private final Function<ReplicationContext, AtomicReference<EntitiesExport<CachedEntity>>> entitiesExportContext
            = cfg -> new AtomicReference<>();

    /**
     * Создает экземпляр цепочки для конфигурации в текущем контексте
     *
     * @param processors список процессоров, связанный в цепочку
     * @param context конфигурация репликации
     */
    public DataProcessorsChain(@NotNull List<DataProcessor<?>> processors, @NotNull ReplicationContext context) {
        // Copied so later changes to the caller's list do not change the chain.
        this.processors = Lists.newArrayList(processors);
        this.context = context;
    }

    /**
     * Matching uses processingClass.isAssignableFrom(clazz), so a processor for PaymentType also
     * applies to NonCashPaymentType entities; the unchecked cast holds because every collected
     * processor accepts a supertype of S.
     */
    @SuppressWarnings("unchecked")
    private <S> List<? extends DataProcessor<? super S>> getProcessorsOfType(Class<S> clazz) {
        // Список процессоров для класса кэшируется при первом обращении
        List<DataProcessor<?>> dataProcessors = processorsByType.get(clazz);
        // The list is built once per class, and an empty list is cached as well, so classes with
        // no processors are not rescanned.
        if (dataProcessors == null) {
            dataProcessors = Lists.newArrayList();

            for (DataProcessor<?> processor : processors) {
                if (!isProcessorApplicableForModelChangeSet(processor)) {
                    continue;
                }

                if (processor.getProcessingClass().isAssignableFrom(clazz)) {
                    dataProcessors.add(processor);
                }
            }

            processorsByType.put(clazz, dataProcessors);
        }
        return (List<? extends DataProcessor<? super S>>)(List<?>)dataProcessors;
    }

    /**
     * @return полный список процессоров, которые обрабатывают сущности с предварительной
     * загрузкой всех сущностей
     */
    @NotNull
    public Map<Class<?>, List<DataProcessor<?>>> getProcessorsRequirePreload() {
        // Requires the caller to be inside the RestoExecutor context; this is checked before the
        // map is built or returned.
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();

        if (processorsRequirePreload == null) {
            processorsRequirePreload = new HashMap<>();

            for (DataProcessor<?> processor : processors) {
                // Only processors that ask for preloading and whose change id is not yet applied
                // are collected.
                if (!processor.isPreloadRequired() || !isProcessorApplicableForModelChangeSet(processor)) {
                    continue;
                }

                // Keyed by the exact processing class, not by subclasses; processors sharing a
                // class end up in one list in chain order.
                processorsRequirePreload.computeIfAbsent(processor.getProcessingClass(), (k) -> new ArrayList<>())
                        .add(processor);
            }

            // Each list and the map itself are replaced with immutable copies, so callers cannot
            // alter the cached result.
            ImmutableMap.Builder<Class<?>, List<DataProcessor<?>>> builder = new ImmutableMap.Builder<>();
            for (Map.Entry<Class<?>, List<DataProcessor<?>>> entry : processorsRequirePreload.entrySet()) {
                builder.put(entry.getKey(), ImmutableList.copyOf(entry.getValue()));
            }
            // заменяем собранную map неизменяемой копией
            processorsRequirePreload = builder.build();
        }

        return processorsRequirePreload;
    }

    /**
     * Метод для проверки, небыл ле процессор уже использован ранее
     */
    private boolean isProcessorApplicableForModelChangeSet(DataProcessor<?> processor) {
        // A null change id means the processor always applies; otherwise it applies only while its
        // id is absent from the model change set.
        return processor.getChangeId() == null || !this.context.getModelChangeSet().contains(processor.getChangeId());
    }

    @SuppressWarnings("unchecked")
    private <S> List<? extends DataProcessor<? super S>> getProcessorsFor(S o) {
        // The runtime class is used, so processors registered for a subclass are found even when
        // the entity is passed as a supertype.
        Class<S> clazz = (Class<S>) o.getClass();
        return getProcessorsOfType(clazz);
    }

    /**
     * Возвращает признак репликации сущности
     *
     * @param entity сущность, которую предстоит реплицировать
     * @param entitiesExport текущая выгрузка, в рамках которой производится экспорт
     * @param filteredFirstLevel логгер, в который пишутся
     * первые несколько отфильтрованных сущностей
     * @param filteredRestLevel логгер, в который пишутся
     * все остальные отфильтрованные сущности
     * @param filteredOutEntitiesCount счетчик отфильтрованные сущности
     *                                                       по {@link DataProcessorActionKey}
     * @return действие по отношению с данной сущностью, которое нужно выполнить.
     */
    @NotNull
    public EntityReplicationAction process(@NotNull CachedEntity entity,
            EntitiesExport<CachedEntity> entitiesExport,
            @NotNull RestoLoggerForLevel filteredFirstLevel,
            @NotNull RestoLoggerForLevel filteredRestLevel,
            @Nullable Map<DataProcessorActionKey, Integer> filteredOutEntitiesCount) {
        // With no applicable processors the loop never runs and the entity is replicated.
        EntityReplicationAction result = EntityReplicationAction.REPLICATE;
        AtomicReference<EntitiesExport<CachedEntity>> exportReference = context.getContextLocal(
                EntitiesExport.class, entitiesExportContext);
        // The current export is stored before any processor runs and is not cleared afterwards, so
        // the reference keeps the last export passed in.
        exportReference.set(entitiesExport);
        for (DataProcessor<? super CachedEntity> processor : getProcessorsFor(entity)) {
            try {
                // Each processor receives the entity as left by the processors before it, since
                // processors may modify it.
                result = processor.process(entity, context);
            } catch (RuntimeException | Error e) {
                // The same exception object is rethrown after the details are attached, so callers
                // see the original type.
                DataProcessorUtil.addSuppressedDetails(e, entity, processor, "process");

                throw e;
            }

            // The first non-REPLICATE result becomes the answer and the remaining processors are
            // skipped.
            if (result != EntityReplicationAction.REPLICATE) {
                DataProcessorActionKey key = DataProcessorActionKey.of(processor, entity.getClass(), result);

                // merge returns the updated count for this processor, entity class and action, and
                // addExact throws on int overflow; with a null map the count stays 0.
                int number = filteredOutEntitiesCount == null
                        ? 0
                        : filteredOutEntitiesCount.merge(key, 1, Math::addExact);

                // Example: for one key, counts 1 to 5 go to filteredFirstLevel and the sixth goes
                // to filteredRestLevel; a null counter map always uses filteredFirstLevel.
                RestoLoggerForLevel logger = number <= 5 ? filteredFirstLevel : filteredRestLevel;
                logger.format("Entity %s[%s] was filtered out by processor %s[%s] with action type %s: %s",
                        entity.getClass().getSimpleName(), entity.getId(),
                        processor.getClass().getSimpleName(), processor.getChangeId(),
                        result, entity);

                break;
            }
        }

        return result;
    }

    /**
     * Ассоциация условий фильтра для репликации
     *
     * @param clazz класс сущности для которой применяется условие
     * @return результирующее условие для репликации
     * @throws RuntimeException в случае ошибок в процессоре
     */
    @Nullable
    public Criterion getCriterion(Class<?> clazz) {
        // Unlike the per-entity hooks, this walks the whole processor list directly, without the
        // per-class cache or a change-set check.
        Criterion crit = null;
        for (DataProcessor<?> processor : processors) {
            try {
                Class<?> assignable = processor.getProcessingClass();
                // Matches in both directions, so processors for a superclass or a subclass of
                // clazz both contribute.
                if (clazz.isAssignableFrom(assignable) || assignable.isAssignableFrom(clazz)) {
                    Criterion fromEntity = processor.getCriterion(clazz, context);
                    if (fromEntity != null) {
                        if (crit != null) {
                            // Criteria are combined with AND in list order; for example, A from a
                            // PaymentType processor and B from a NonCashPaymentType processor give
                            // and(A, B) for PaymentType, and the result is null when no processor
                            // returns a criterion.
                            crit = HibernateUtil.and(crit, fromEntity);
                        }
                        else {
                            crit = fromEntity;
                        }
                    }
                }
            } catch (RuntimeException | Error e) {
                // No entity exists at this stage, so only the processor and hook name are
                // attached.
                DataProcessorUtil.addSuppressedDetails(e, null, processor, "getCriterion");

                throw e;
            }
        }

        return crit;
    }

    /**
     * Можно ли удалить сущность?
     *
     * @param entity сущность, которую предстоит удалить
     * @return можно ли удалить сущность
     */
    public boolean isDeletionAllowed(@NotNull CachedEntity entity, @NotNull RestoLogger log) {
        for (DataProcessor<? super CachedEntity> processor : getProcessorsFor(entity)) {
            try {
                if (!processor.isDeletionAllowed(entity, context)) {
                    // The message is formatted only when debug is enabled, so allowed deletions
                    // cost nothing here.
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Deleting entity %s[%s] was forbidden by processor %s[%s]: %s",
                                entity.getClass().getSimpleName(), entity.getId(),
                                processor.getClass().getSimpleName(), processor.getChangeId(),
                                entity));
                    }
                    // The first refusal decides; later processors are not asked.
                    return false;
                }
            } catch (RuntimeException | Error e) {
                DataProcessorUtil.addSuppressedDetails(e, entity, processor, "isDeletionAllowed");

                throw e;
            }
        }
        return true;
    }

    /**
     * Обрабатывает сущность перед сохранением в БД
     *
     * @param newState сущность перед сохранением
     */
    public void beforeEntitySavingOrUpdating(@NotNull CachedEntity newState) {
        // Every applicable processor runs in order with no way to veto; an exception stops the
        // remaining ones.
        for (DataProcessor<? super CachedEntity> processor : getProcessorsFor(newState)) {
            try {
                processor.beforeEntitySavingOrUpdating(newState, context);
            } catch (RuntimeException | Error e) {
                DataProcessorUtil.addSuppressedDetails(e, newState, processor, "beforeEntitySavingOrUpdating");

                throw e;
            }
        }
    }

    /**
     * Обрабатывает сущность после сохранения в БД
     *
     * @param savedState БД сущность после сохранения
     */
    public void afterEntitySavedOrUpdated(@NotNull CachedEntity savedState) {
        // Runs on the stored state after saving, with the same order and failure handling as the
        // pre-save hook.
        for (DataProcessor<? super CachedEntity> processor : getProcessorsFor(savedState)) {
            try {
                processor.afterEntitySavedOrUpdated(savedState, context);
            } catch (RuntimeException | Error e) {
                DataProcessorUtil.addSuppressedDetails(e, savedState, processor, "afterEntitySavedOrUpdated");

                throw e;
            }
        }
    }

    /**
     * Обрабатывает сущность перед удалением из БД
     *
     * @param entity удаляемая сущность
     * @return true если удаление сущности можно продолжить
     */
    public boolean beforeEntityDeletion(@NotNull CachedEntity entity) {
        for (DataProcessor<? super CachedEntity> processor : getProcessorsFor(entity)) {
            try {
                if (!processor.beforeEntityDeletion(entity, context)) {
                    // False stops the later processors and the deletion.
                    return false;
                }
            } catch (RuntimeException | Error e) {
                DataProcessorUtil.addSuppressedDetails(e, entity, processor, "beforeEntityDeletion");

                throw e;
            }
        }
        // True when every applicable processor agreed, including when there are none.
        return true;
    }

    /**
     * Обрабатывает сущность после удаления из БД
     *
     * @param entity удалённая сущность
     */
    public void afterEntityDeleted(@NotNull CachedEntity entity) {
        // Every applicable processor runs in order; an exception stops the remaining ones.
        for (DataProcessor<? super CachedEntity> processor : getProcessorsFor(entity)) {
            try {
                processor.afterEntityDeleted(entity, context);
            } catch (RuntimeException | Error e) {
                DataProcessorUtil.addSuppressedDetails(e, entity, processor, "afterEntityDeleted");

                throw e;
            }
        }
    }

}
