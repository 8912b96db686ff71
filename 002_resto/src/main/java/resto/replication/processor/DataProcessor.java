package resto.replication.processor;

import com.google.common.base.Function;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.replication.ReplicationContext;

/**
 * Contract used by DataProcessorsChain. A processor receives entities whose runtime class is its
 * processing class or a subclass of it. Processors are called in chain order: the first result of
 * process other than REPLICATE stops the chain, and so does the first false from isDeletionAllowed
 * or beforeEntityDeletion. Exceptions from any method are rethrown with added details about the
 * entity and the processor. A processor whose change id is already in the context's model change
 * set is skipped for entity hooks and preload.
 */
public interface DataProcessor<T> {

    /**
     * Получение {@link DataProcessor#getChangeId()} из {@link DataProcessor}
     */
    Function<DataProcessor<?>, String> FUNCTION_CHANGE_ID = DataProcessor::getChangeId;

    /**
     * Класс обрабатываемых процессором сущностей
     *
     * @return класс обрабатываемых процессором сущностей
     */
    @NotNull
    Class<? extends T> getProcessingClass();

    /**
     * Обрабатываемая сущность должна быть ОТФИЛЬТРОВАНА и / или МОДИФИЦИРОВАНА перед
     * экспортом
     *
     * @param entity      сущность, которую процессор собирается ОТФИЛЬТРОВАТЬ ИЛИ МОДИФИЦИРОВАТЬ
     * @param replicationContext конфигурация репликации
     * @return нужно ли реплицировать
     */
    @NotNull
    EntityReplicationAction process(@NotNull T entity, ReplicationContext replicationContext);

    /**
     * Получение условия для предварительной загрузки обрабатываемых сущностей
     *
     * @param replicatedClass тип реплицируемой сущности
     * @param replicationContext конфигурация репликации
     * @return условие, по которому сущности обрабатываемые процессором будут отфильтрованы, либо null,
     * если уточнения условия не требуется
     */
    @Nullable
    Criterion getCriterion(Class<?> replicatedClass, ReplicationContext replicationContext);

    /**
     * @return нужно ли предварительно загружать обрабатываемые процессором сущности
     */
    boolean isPreloadRequired();

    /**
     * Можно ли удалить сущность?
     *
     * @param entity сущность, которую обрабатывает процессор
     * @param replicationContext конфигурация репликации
     * @return можно ли удалить сущность
     */
    boolean isDeletionAllowed(@NotNull T entity, ReplicationContext replicationContext);

    /**
     * Выполняет действия с новым состоянием сущности ДО сохранения в БД
     *
     * @param entity      сущность, которую процессор будет СОХРАНЯТЬ ИЛИ МОДИФИЦИРОВАТЬ
     * @param replicationContext конфигурация репликации
     */
    void beforeEntitySavingOrUpdating(@NotNull T entity, ReplicationContext replicationContext);

    /**
     * Выполняет действия с новым состоянием сущности ПОСЛЕ сохранения в БД
     *
     * @param entity      сущность, которую процессор СОХРАНИЛ В БД
     * @param replicationContext контекст репликации
     */
    void afterEntitySavedOrUpdated(@NotNull T entity, ReplicationContext replicationContext);

    /**
     * Выполняет действия с сущностью, которая собирается быть удаленной
     *
     * @param entity сущность, которая будет удалена
     * @param replicationContext конфигурация репликации
     * @return true если удаление сущности можно продолжить
     */
    boolean beforeEntityDeletion(@NotNull T entity, ReplicationContext replicationContext);

    /**
     * Выполняет действия с уже удаленной из БД сущностью
     *
     * @param entity сущность, которая была удалена
     * @param replicationContext конфигурация репликации
     */
    void afterEntityDeleted(@NotNull T entity, ReplicationContext replicationContext);

    /**
     * Id изменения, то есть обработчика
     *
     * @return строка, содержащая описание изменения
     */
    @Nullable
    String getChangeId();

}
