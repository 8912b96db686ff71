package resto.replication.processor;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.customization.EditionManager;
import resto.replication.ReplicationContext;

/**
 * Base for processors: every hook defaults to replicating, allowing deletion and doing nothing, so
 * a subclass overrides only the steps it changes. The processing class is fixed at construction
 * and cannot be overridden.
 */
public abstract class AbstractDataProcessor<T> implements DataProcessor<T> {

    @NotNull private final Class<? extends T> processingClass;

    /**
     * Конструктор
     *
     * @param processingClass класс обрабатываемых процессором сущностей
     */
    protected AbstractDataProcessor(@NotNull Class<? extends T> processingClass) {
        this.processingClass = processingClass;
    }

    @Override
    @NotNull
    public final Class<? extends T> getProcessingClass() {
        return processingClass;
    }

    /**
     * Обрабатываемая сущность должна быть рассмотрена для репликации?<br/>
     * <br/>
     * Если метод возвращает false, то сущность не реплицируется
     * ({@link EntityReplicationAction#NOT_REPLICATE}).<br/>
     * <br/>
     * Если метод возвращает true, то вызывается
     * {@link #processReplicatable(T, ReplicationContext)}.<br/>
     * <br/>
     * Назначение метода - отфильтровывание сущностей, непригодных
     * к репликации.<br/>
     * <br/>
     * Метод используется из механизма реплицирования только для сущностей
     * интересных данному обработчику.
     *
     * @return можно ли реплицировать
     */
    public boolean isReplicatable(@NotNull T o) {
        return true;
    }

    /**
     * Подготовка критерия для отбора реплицируемых сущностей
     *
     * @param replicatedClass класс реплицируемых сущностей
     * @param replicationContext контекст репликации
     * @return критерий для отбора сущностей, или null
     * если уточнения условия не требуется
     */
    @Override
    @Nullable
    public Criterion getCriterion(Class<?> replicatedClass, ReplicationContext replicationContext) {
        // Null adds no restriction. The chain joins the non-null criteria of all matching
        // processors with AND.
        return null;
    }

    /**
     * @return требуется ли обрабатываемые сущности предзагружать
     *
     * @see #getCriterion(Class, ReplicationContext)
     */
    @Override
    public boolean isPreloadRequired() {
        // With false, the processor never appears in
        // DataProcessorsChain.getProcessorsRequirePreload.
        return false;
    }

    /**
     * Final, so isReplicatable always runs before processReplicatable and a subclass cannot bypass
     * the filter. An entity rejected by the filter never reaches processReplicatable.
     */
    @NotNull
    @Override
    public final EntityReplicationAction process(@NotNull T entity, ReplicationContext replicationContext) {
        if (!isReplicatable(entity)) {
            return EntityReplicationAction.NOT_REPLICATE;
        }

        return processReplicatable(entity, replicationContext);
    }

    /**
     * Обработчик для сущностей,которые нужно реплицировать
     *
     * @param entity      сущность, которую обработчик собирается ОТФИЛЬТРОВАТЬ И / ИЛИ МОДИФИЦИРОВАТЬ
     * @param replicationContext конфигурация репликации
     * @return должна ли сущность быть включена в репликацию
     */
    protected EntityReplicationAction processReplicatable(@NotNull T entity, ReplicationContext replicationContext) {
        return EntityReplicationAction.REPLICATE;
    }

    /**
     * Можно ли удалить сущность?
     *
     * @param entity сущность, которую обрабатывает процессор
     * @param replicationContext контекст репликации
     * @return можно ли удалить сущность
     */
    @Override
    public boolean isDeletionAllowed(@NotNull T entity, ReplicationContext replicationContext) {
        return true;
    }

    @Override
    public void beforeEntitySavingOrUpdating(@NotNull T entity, ReplicationContext replicationContext) {
    }

    @Override
    public boolean beforeEntityDeletion(@NotNull T entity, ReplicationContext replicationContext) {
        return true;
    }

    @Override
    public void afterEntitySavedOrUpdated(@NotNull T entity, ReplicationContext replicationContext) {
    }

    @Override
    public void afterEntityDeleted(@NotNull T entity, ReplicationContext replicationContext) {
    }

    /**
     * Id изменения, то есть обработчика
     *
     * @return строка, содержащая описание изменения
     */
    @NonNls
    @Override
    public String getChangeId() {
        // A null change id makes the processor applicable whatever the context's model change set
        // contains.
        return null;
    }

    /**
     * Проверка, что конфигурация репликации из Ресто в МС
     * @param replicationContext конфигурация репликации
     * @return результат проверки
     */
    protected static boolean isExportingOnChain(ReplicationContext replicationContext) {
        // On a chain edition, the source being a chain node means export. The RMS checks below use
        // the reverse side, because there the edition is not a chain. The edition is read from
        // EditionManager on every call.
        return (EditionManager.getInstance().current().isChain() && replicationContext.getSourceTargetPair().getSource().isChainNode());
    }

    /**
     * Проверка, что конфигурация репликации из МС в Ресто
     * @param replicationContext конфигурация репликации
     * @return результат проверки
     */
    protected static boolean isImportingOnChain(ReplicationContext replicationContext) {
        return (EditionManager.getInstance().current().isChain() && replicationContext.getSourceTargetPair().getTarget().isChainNode());
    }

    /**
     * Проверка, что конфигурация репликации из Ресто в РМС
     * @param replicationContext конфигурация репликации
     * @return результат проверки
     */
    protected static boolean isExportingOnRms(ReplicationContext replicationContext) {
        return (!EditionManager.getInstance().current().isChain() && replicationContext.getSourceTargetPair().getTarget().isChainNode());
    }

    /**
     * Проверка, что конфигурация репликации из РМС в Ресто
     * @param replicationContext конфигурация репликации
     * @return результат проверки
     */
    protected static boolean isImportingOnRms(ReplicationContext replicationContext) {
        return (!EditionManager.getInstance().current().isChain() && replicationContext.getSourceTargetPair().getSource().isChainNode());
    }

    /**
     * Chain and RMS checks exclude each other by edition. On one edition, export and import can
     * both be true when source and target are both chain nodes.
     */
    protected static boolean isExporting(ReplicationContext replicationConfig) {
        return isExportingOnRms(replicationConfig) || isExportingOnChain(replicationConfig);
    }

    protected static boolean isImporting(ReplicationContext replicationConfig) {
        return isImportingOnRms(replicationConfig) || isImportingOnChain(replicationConfig);
    }
}
