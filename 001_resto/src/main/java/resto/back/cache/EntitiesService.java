package resto.back.cache;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.core.SystemEnvironment;
import resto.db.ByValue;
import resto.db.EntitiesUpdateItem;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.metadata.ClassResolver;
import resto.db.revisions.RevisionManager;
import resto.front.upgrade.dao.TerminalStateManager;
import resto.monitoring.activity.ActivityManager;
import resto.rpc.ApiVisibleMethod;
import resto.rpc.LongPolling;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.TransactedReadonly;
import resto.rpc.VisibleForFront;
import resto.utils.Exceptions;
import resto.utils.LocalRevisionHelper;
import resto.utils.WithLocalRevision;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.ReflectionUtil;

/**
 * Сервис для получения актуальных сущностей, для выполнения различных задач с ними и для получения обновления, начиная с ревизии {@code revisionId}
 */
@RemoteService(name = "entities")
public class EntitiesService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Возвращает обновление сущностей, независимо от того есть оно или нет.
     * <p>
     * Дожидается получения обновления в соответствии с переданным {@code timeoutMillis}.
     * Если нужно, чтобы ожидание не продолжалось слишком долго и не привело к выходу за пределы допустимого времени ответа от сервера, фронт должен явно указывать разумное время ожидания.
     *
     * @param fromRevision последняя известная клиенту ревизия.
     * @param timeoutMillis таймаут ожидания в миллисекундах.
     * @param classNames    список фильтра для классов.
     * @return обновлённые сущности.
     */
    @Op
    @LongPolling
    @NotTransacted
    @ApiVisibleMethod
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED,
            usedImplicitly = true)
    public static EntitiesUpdate waitEntitiesUpdate(@Arg("fromRevision") int fromRevision,
                                                    @Arg("timeoutMillis") int timeoutMillis,
                                                    @Arg("classNames") @Nullable List<String> classNames) {

        // проверка невалидного параметра
        if (timeoutMillis < 0){
            // A negative wait is rejected outright instead of being treated as zero.
            throw Exceptions.illegalArgument("Illegal parameter timeoutMillis: %d", timeoutMillis);
        }

        // нельзя позволять выставлять время больше максимума
        int maxTimeoutMillis = RestoServiceLocator.get(RestoProperties.class).getBackUpdateTimeoutMillis();
        // The server-side maximum always wins, so a client cannot hold a long poll open past the
        // configured limit. For example, with a maximum of 30000, a request for 60000 waits at
        // most 30000.
        if (timeoutMillis > maxTimeoutMillis) {
            timeoutMillis = maxTimeoutMillis;
        }

        // Runs before the wait, so the terminal's reported revision is recorded even when no new
        // data arrives and the poll ends empty.
        RestoServiceLocator.get(TerminalStateManager.class).fireEntitiesUpdate(fromRevision); // для терминалов которые обновились и оповестили сервер о последней ревизии
        String clientType = getClientType();

        UpdateManager updateManager = RestoServiceLocator.get(UpdateManager.class);
        // Blocks for up to timeoutMillis. The update below is built whether data arrived or the
        // wait timed out, so the result may be empty.
        updateManager.waitForData(clientType, fromRevision, timeoutMillis, true);
        // Builds the update in its own transaction via getEntitiesUpdate, because this method is
        // @NotTransacted and holds no transaction during the long wait.
        EntitiesUpdate result = getEntitiesUpdate(fromRevision, classNames);

        // Logs only when the revision actually moved. The isDebugEnabled check avoids the
        // String.format cost when debug is off.
        if (result.getRevision() != fromRevision && LOG.isDebugEnabled()) {
            String methodName = "waitEntitiesUpdate";
            String typeName = EntitiesService.class.getName();
            LOG.debug(String.format("Method '%s.%s' updated %d entities from revision %d to %d", typeName, methodName, result.size(), fromRevision, result.getRevision()));
        }

        return result;
    }


    /**
     * То же что и {@link #waitEntitiesUpdate(int, int, List)}.
     * Но обновления разбиваются на пачки размером из настройки размера пачки обновлений.
     * Пачки содержат предсказуемые, последовательные отрезки по дельте обновлений, начинающиеся с fromRevision
     *
     * @param fromRevision последняя известная клиенту ревизия.
     * @param timeoutMillis таймаут ожидания в миллисекундах.
     * @param classNames    список фильтра для классов.
     * @return обновлённые сущности.
     */
    @Op
    @LongPolling
    @NotTransacted
    @ApiVisibleMethod
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public static EntitiesUpdate waitEntitiesUpdateBatch(@Arg("fromRevision") int fromRevision,
                                                         @Arg("timeoutMillis") int timeoutMillis,
                                                         @Arg("classNames") @Nullable List<String> classNames) {
        // Unlike getEntitiesUpdateBatch, this does not skip revision parts the client already has.
        // Every call starts from the beginning of the delta after fromRevision.
        EntitiesUpdate entitiesUpdate = waitEntitiesUpdate(fromRevision, timeoutMillis, classNames);
        if (entitiesUpdate.isEmpty()) {
            // An empty update goes back untouched: updateLocalRevision is not called and nothing
            // is logged.
            return entitiesUpdate;
        }

        int batchSize = RestoServiceLocator.get(RestoProperties.class).getEntitiesUpdateBatchSize();

        final EntitiesUpdate result;

        // Batching applies only when the delta is larger than one batch. Otherwise the else branch
        // returns the whole update.
        if (entitiesUpdate.getItems().size() > batchSize) {
            // Items are ordered by local revision and one more than batchSize is kept. For
            // example, with batchSize 100 and 250 items, 101 are kept. The extra item lets the
            // crop see where the next revision part begins.
            List<EntitiesUpdateItem> items = entitiesUpdate.getItems().stream()
                    .sorted(WithLocalRevision.LOCAL_REVISION_COMPARATOR)
                    .limit(batchSize + 1)
                    .collect(Collectors.toList());

            // May return fewer than batchSize items, so a batch ends on a revision-part boundary.
            List<EntitiesUpdateItem> batch = LocalRevisionHelper.cropBatchByRevisionPart(items, batchSize);

            result = new EntitiesUpdate(
                    entitiesUpdate.getRevision(),
                    entitiesUpdate.getServerInstanceId(),
                    entitiesUpdate.isFullUpdate(),
                    batch);

            // Always true here: this branch runs only when there are more than batchSize items, so
            // at least one item is left for a later batch.
            result.setPartial(true);
        } else {
            // The whole delta fits in one batch, so it is returned as is after
            // updateLocalRevision.
            entitiesUpdate.updateLocalRevision();
            result = entitiesUpdate;
        }

        // Both branches are logged, including the localRevision the client will send back next.
        logAssembledEntitiesUpdate(result);

        return result;
    }


    /**
     * Возвращает обновление из кэша, независимо от того есть оно или нет. Не ожидает получения
     *
     * @param fromRevision последняя известная клиенту ревизия.
     * @param classNames   список фильтра для классов.
     * @return обновлённые сущности
     */
    @Op
    @NotTransacted
    @ApiVisibleMethod
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED,
            usedImplicitly = true)
    public static EntitiesUpdate getEntitiesUpdate(@Arg("fromRevision") int fromRevision,
                                                   @Arg("classNames") @Nullable List<String> classNames) {
        UpdateManager updateManager = RestoServiceLocator.get(UpdateManager.class);
        String clientType = getClientType();

        // With null classNames, every type included for this client type is used. Otherwise only
        // the requested classes that this client type may see are used.
        Collection<Class<? extends PersistedEntity>> classes = getFilteredClasses(clientType, classNames);
        // Opens a transaction explicitly, because the method itself is @NotTransacted.
        return RestoServiceLocator.get(EntityManager.class)
                .callTransacted(() -> updateManager.getUpdate(fromRevision, classes, clientType, true));
    }

    /**
     * То же самое что и {@link #getEntitiesUpdate(int, List)}
     * Но обновления разбиваются на пачки размером из настройки размера пачки обновлений. Пачки охватывают предсказуемый, последовательный отрезок от fromRevision
     *
     * @param localRevision псевдоревизия, с которой начинается получение обновлений
     * @param classNames    список фильтра для классов.
     * @return обновлённые сущности
     */
    @Op
    @NotTransacted
    @ApiVisibleMethod
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public static EntitiesUpdate getEntitiesUpdateBatch(@Arg("localRevision") long localRevision,
                                                        @Arg("classNames") @Nullable List<String> classNames) {
        // localRevision carries both a revision and a part within that revision; both are unpacked
        // here.
        int fromRevision = LocalRevisionHelper.extractRevision(localRevision);
        int fromRevisionPart = LocalRevisionHelper.extractRevisionPart(localRevision);

        // Asks for the delta after fromRevision - 1 so that revision fromRevision itself is
        // included. The client may have received only some of its parts.
        EntitiesUpdate entitiesUpdate = getEntitiesUpdate(fromRevision - 1, classNames);

        if (entitiesUpdate.isEmpty()) {
            // Nothing newer exists, so the empty update is returned without batching or logging.
            return entitiesUpdate;
        }

        int batchSize = RestoServiceLocator.get(RestoProperties.class).getEntitiesUpdateBatchSize();

        final EntitiesUpdate result;

        // The part filter below runs only in this branch. When the whole delta fits in one batch,
        // the else branch returns it from fromRevision without filtering.
        if (entitiesUpdate.getItems().size() > batchSize) {
            // берём только обновления после переданной псевдоревизии
            // и одно лишнее, чтобы понять, есть ли ещё пачки
            List<EntitiesUpdateItem> items = entitiesUpdate.getItems().stream()
                    .filter(e -> WithLocalRevision.isGreaterThan(e, fromRevision, fromRevisionPart))
                    .sorted(WithLocalRevision.LOCAL_REVISION_COMPARATOR)
                    .limit(batchSize + 1)
                    .collect(Collectors.toList());

            // Cropped on a revision-part boundary, so the next call can resume from the last part
            // delivered.
            List<EntitiesUpdateItem> batch = LocalRevisionHelper.cropBatchByRevisionPart(items, batchSize);

            result = new EntitiesUpdate(
                    entitiesUpdate.getRevision(),
                    entitiesUpdate.getServerInstanceId(),
                    entitiesUpdate.isFullUpdate(),
                    batch);
            // Computed, not fixed to true: the filter may leave batchSize or fewer items. In that
            // case nothing lies beyond the batch and partial is false.
            result.setPartial(items.size() > batch.size());
        } else {
            // The whole delta fits in one batch and is returned unfiltered after
            // updateLocalRevision.
            entitiesUpdate.updateLocalRevision();
            result = entitiesUpdate;
        }

        logAssembledEntitiesUpdate(result);

        return result;
    }


    /**
     * Возвращает из БД актуальные данные по сущностям по их {@link Guid}
     *
     * @param ids список Guid
     * @return словарь "клиентский Guid => сущность"
     */
    @Op
    @ApiVisibleMethod
    @TransactedReadonly
    public static Collection<ByValue<PersistedEntity>> getEntitiesByIds(@Arg("ids") @NotNull List<Guid> ids) {
        // Only entities visible to the calling client type are returned.
        return RestoServiceLocator.get(UpdateManager.class)
                .getFilteredEntitiesByIds(ids, getClientType());
    }


    /**
     * Те же действия что и в {@link #getEntitiesUpdate(int, List)}
     * Но возвращает сразу сущности без дополнительных хранимых данных. Выполняется одиночным запросом
     * Также возвращает разбиение обновлений на пачки размером не больше {@code batchSize}.
     * Пачки не перемешиваются по классам.
     * Пачки охватывают найденные обновления в порядке следования ревизий изменений и ограничиваются псевдоревизиями.
     *
     * @param className     имя класса сущности
     * @param localRevision псевдоревизия для начала получения обновлений
     * @param batchSize     максимальный размер пачки
     * @return обновлённые сущности
     */
    @Op
    @ApiVisibleMethod
    @TransactedReadonly
    @NotNull
    public static EntitiesUpdate getEntitiesByLocalRevision(@Arg("className") @NotNull String className,
                                                            @Arg("localRevision") long localRevision,
                                                            @Arg("batchSize") int batchSize) {
        // The instance id and the committed revision are read before the entity query, so the
        // response carries the revision as it was when the request started.
        Guid instanceId = RestoServiceLocator.get(SystemEnvironment.class).getInstanceId();
        int currentRevision = RestoServiceLocator.get(RevisionManager.class).getMaxCommittedRevision();
        String clientType = getClientType();

        // asSubclass throws ClassCastException if the resolved class is not a PersistedEntity.
        Class<? extends PersistedEntity> clazz = RestoServiceLocator.get(ClassResolver.class)
                .forName(className).asSubclass(PersistedEntity.class);

        // Проверяем, разрешена ли к выдаче эта сущность для этого типа клиента.
        Set<Class<? extends PersistedEntity>> types = Context.getIncludedTypes(clientType);
        // A class that this client type may not see yields an empty, non-full update at the
        // current revision rather than an error.
        if (!types.contains(clazz)) {
            LOG.warn.format("Requested class is not visible for client type %s", clientType);
            return new EntitiesUpdate(currentRevision, instanceId, false);
        }

        // Asks for one more entity than batchSize. The surplus only signals that another batch
        // exists and is never sent.
        List<? extends PersistedEntity> entities = RestoServiceLocator.get(EntityManager.class)
                .getEntitiesByLocalRevision(clazz, localRevision, batchSize + 1);

        // The batch ends on a revision-part boundary, so it can hold fewer than batchSize
        // entities.
        List<? extends PersistedEntity> batch = LocalRevisionHelper.cropBatchByRevisionPart(entities, batchSize);

        List<EntitiesUpdateItem> items = batch.stream()
                .map(EntitiesService::createEntitiesUpdateItem)
                .collect(Collectors.toList());

        EntitiesUpdate result = new EntitiesUpdate(currentRevision, instanceId, false, items);
        // True only when the query returned more entities than were sent. For example, 101 fetched
        // with batchSize 100 gives partial = true.
        result.setPartial(entities.size() > batch.size());

        logAssembledEntitiesUpdate(result);

        return result;
    }

    private static <T extends PersistedEntity> EntitiesUpdateItem createEntitiesUpdateItem(T entity) {
        // The deleted flag is passed along, so deletions reach the client as items too.
        final EntitiesUpdateItem result = EntitiesUpdateItem.newRawItem(entity.getId(), entity, entity.isDeleted());

        // Псевдоревизия берётся из самой сущности, а не вычисляется в момент отправки.
        result.setRevision(entity.getRevision());
        // Revision and part come from the stored entity, so the same entity always maps to the
        // same pseudo-revision across calls.
        result.setRevisionPart(entity.getRevisionPart());
        return result;
    }

    @Nullable
    private static String getClientType() {
        return ActivityManager.getLocalClientType();
    }

    /**
     * Returns collection of classes for specific client filtered by given class names, if given
     *
     * @param clientType client type
     * @param classNames nullable class names
     * @return filtered collection of classes
     */
    private static Set<Class<? extends PersistedEntity>> getFilteredClasses(@Nullable String clientType,
                                                                            @Nullable List<String> classNames) {
        // A null list means no class filter, not an empty result. An empty list goes through
        // filterClassesForClient.
        return classNames != null ?
                Context.filterClassesForClient(ReflectionUtil.getClasses(classNames), clientType)
                : Context.getIncludedTypes(clientType);
    }


    private static void logAssembledEntitiesUpdate(@NotNull EntitiesUpdate update) {
        // Rejects null with the message format the @NotNull contract uses.
        if (update == null) {
            throw new IllegalArgumentException(
                    String.format(
                            "Argument for @NotNull parameter '%s' of %s.%s must not be null",
                            "update", "resto/back/cache/EntitiesService", "logAssembledEntitiesUpdate"));
        }

        // Logged at info for every assembled response, with item count, partial flag and both
        // revisions.
        LOG.info.format("Assembled EntitiesUpdate{partial=%b, revision=%d, localRevision=%d, items[%d]}", update.isPartial(), update.getRevision(), update.getLocalRevision(), update.size());
    }
}
