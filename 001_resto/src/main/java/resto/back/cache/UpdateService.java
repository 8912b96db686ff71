package resto.back.cache;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.caller.Arg;
import resto.caller.IgnoreUsageCheck;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.upgrade.dao.TerminalStateManager;
import resto.monitoring.activity.ActivityManager;
import resto.rpc.LongPolling;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

/**
 * Кеширование сущностей на front
 */
@Deprecated
@RemoteService(name = "update")
public class UpdateService {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Синхронно ожидает обновления данных, в которых указанная
     * ревизия уже устарела
     *
     * @param fromRevision   локальная ревизия клиента
     * @param timeoutMillis  таймаут в мс
     * @param useRawEntities использовать ли новый формат сериализации сущностей.
     *                       При использовании нового формата сериализации вызывающей стороне необходимо и
     *                       самостоятельно осуществлять десериализацию сущностей. При старом формате сериализации
     *                       десериализация сущностей выполняется автоматически на стороне сервера.
     */
    @Op
    @NotTransacted
    @LongPolling
    public static void waitEntitiesUpdate(@Arg("fromRevision") int fromRevision,
            @Arg("timeoutMillis") int timeoutMillis,
            @Arg("useRawEntities") @Nullable Boolean useRawEntities) {
        // Zero is accepted and passed on; only a negative timeout is rejected.
        if (timeoutMillis < 0) {
            throw Exceptions.illegalArgument("Illegal parameter timeoutMillis: %d", timeoutMillis);
        }

        // Client requests are capped at the configured limit. For example, a request for 600000 ms
        // with a limit of 30000 waits at most 30000 ms.
        int maxTimeout = RestoServiceLocator.get(RestoProperties.class).getBackUpdateTimeoutMillis();
        if (timeoutMillis > maxTimeout) {
            timeoutMillis = maxTimeout;
        }

        // A missing flag means the old serialization format.
        useRawEntities = (useRawEntities == null) ? false : useRawEntities;

        String clientType = ActivityManager.getLocalClientType();
        RestoServiceLocator.get(UpdateManager.class).waitForData(clientType, fromRevision, timeoutMillis, useRawEntities);
    }

    /**
     * Возвращает клиенту список сериализованных сущностей,
     * которые изменились с указанной ревизии.
     *
     * @param fromRevision   локальная ревизия клиента
     * @param timeoutMillis  таймаут в мс
     * @param useRawEntities использовать ли новый формат сериализации сущностей.
     *                       При использовании нового формата сериализации вызывающей стороне необходимо и
     *                       самостоятельно осуществлять десериализацию сущностей. При старом формате сериализации
     *                       десериализация сущностей выполняется автоматически на стороне сервера.
     */
    @Op
    @NotTransacted
    @LongPolling
    @IgnoreUsageCheck("RMS-57781 Перевести Front с закрытого API RPC на API V3. В рамках задачи перешли " +
            "на использование EntitiesService#waitEntitiesUpdate.")
    public static EntitiesUpdate getEntitiesUpdate(@Arg("fromRevision") int fromRevision,
            @Arg("timeoutMillis") int timeoutMillis,
            @Arg("useRawEntities") @Nullable Boolean useRawEntities) {
        // This runs before the wait, so it happens on every poll, whether or not new data arrives.
        RestoServiceLocator.get(TerminalStateManager.class).fireEntitiesUpdate(fromRevision);
        useRawEntities = (useRawEntities == null) ? false : useRawEntities;
        // This applies the same validation and cap, then blocks until the data moves past
        // fromRevision or the timeout ends. The update is read afterwards in either case.
        waitEntitiesUpdate(fromRevision, timeoutMillis, useRawEntities);

        String clientType = ActivityManager.getLocalClientType();

        return getEntitiesUpdate(fromRevision, clientType, UpdateService.class.getName(), "getEntitiesUpdate",
                useRawEntities);
    }

    /**
     * serviceName and methodName are used only in the debug message.
     */
    public static EntitiesUpdate getEntitiesUpdate(int fromRevision, @Nullable String clientType,
            @NotNull String serviceName, @NotNull String methodName, boolean useRawEntities) {
        UpdateManager updateManager = RestoServiceLocator.get(UpdateManager.class);
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // The operation itself is @NotTransacted, so the read opens its own transaction here.
        EntitiesUpdate result = em.callTransacted(() -> updateManager.getUpdate(fromRevision, clientType,
                useRawEntities));
        // An unchanged revision means nothing newer was found, so nothing is logged.
        if (result.getRevision() != fromRevision && LOG.isDebugEnabled()) {
            LOG.debug(String.format(
                    "Method '%s.%s' updated %d entities from revision %d to %d",
                    serviceName, methodName, result.size(), fromRevision, result.getRevision()));
        }
        return result;
    }
}
