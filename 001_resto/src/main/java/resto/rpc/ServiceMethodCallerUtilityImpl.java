/*
 * Builds the side-effect info that goes back with a service call result: an entity cache update
 * for the client, license info and watchdog check results. The request parameters come from one of
 * two places, a map of special arguments or the HTTP headers. Each `getSideEffectsInfo` overload
 * extracts them and hands them to the same internal helpers and to
 * `LicenseService.getLicenseInfo`, so both paths apply the same rules. A separate static helper
 * parses a comma-separated list of connection ids and passes it to the license service.
 */
package resto.rpc;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.ws.rs.core.HttpHeaders;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.RestoRuntimeManager;
import resto.back.cache.EntitiesUpdate;
import resto.back.cache.UpdateService;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.licensing.LicenseInfoResult;
import resto.licensing.LicenseService;
import resto.monitoring.activity.RequestInfo;
import resto.server.SystemService;
import resto.watchdog.CheckResult;

public class ServiceMethodCallerUtilityImpl implements ServiceMethodCallerUtility {
    /**
     * Matches a comma followed by any number of spaces, so "a, b,c" splits into "a", "b" and "c".
     */
    private static final Pattern COMMA_SPACES = Pattern.compile(", *");

    public static void updateLicenseConnections(@Nullable String obtainedConnectionsIds, @NotNull RequestInfo callInfo) {
        // A null or empty id list returns before any parsing, so the license service is never
        // called for it.
        if (obtainedConnectionsIds == null || obtainedConnectionsIds.isEmpty())
            return;
        String[] idsStr = COMMA_SPACES.split(obtainedConnectionsIds);
        List<Guid> ids = new ArrayList<>();
        for (String anIdsStr : idsStr)
            ids.add(Guid.parseUUID(anIdsStr));
        // Ids are parsed before this check, so a malformed id fails in `Guid.parseUUID` even when
        // the request is missing.
        if (callInfo.getRequest() == null)
            throw RestoException.format("RequestInfo.request is null");
        LicenseService.updateLicenseConnections(ids, callInfo.getRequest(), callInfo.getUserLoginOrCode());
    }

    @NotNull
    public ServiceResultSideEffectsInfo getSideEffectsInfo(@NotNull ServiceMethodCaller methodCaller,
            @NotNull Map<SpecialArg, Object> specialArgsMap) {
        return new ServiceResultSideEffectsInfo(
                getClientCacheUpdate(methodCaller, specialArgsMap),
                getLicenseInfo(specialArgsMap),
                getWatchDogCheckResults(specialArgsMap)
        );
    }

    @NotNull
    public ServiceResultSideEffectsInfo getSideEffectsInfo(@NotNull ServiceMethodCaller methodCaller,
            @NotNull HttpHeaders headers) {
        // A missing header gives null, but a present non-numeric value makes `Integer.parseInt`
        // throw `NumberFormatException`, and the whole call fails.
        Integer entitiesVersion = headers.getHeaderString(SpecialArg.ENTITIES_VERSION.getName()) == null ? null : Integer.parseInt(headers.getHeaderString(SpecialArg.ENTITIES_VERSION.getName()));
        // In this path the client type comes from the auth type header rather than from a client
        // type argument.
        String clientType = headers.getHeaderString(RPCHeaders.AUTH_TYPE.getName());
        // `Boolean.valueOf` returns false for a missing header, so the flag never reaches the
        // helper as null here.
        Boolean useRawEntities = Boolean.valueOf(headers.getHeaderString(SpecialArg.USE_RAW_ENTITIES.getName()));
        Integer licenseHash = headers.getHeaderString(RPCHeaders.LICENSE_HASH.getName()) == null ? null : Integer.parseInt(headers.getHeaderString(RPCHeaders.LICENSE_HASH.getName()));
        Integer restrictionsStateHash = headers.getHeaderString(RPCHeaders.RESTRICTIONS_STATE_HASH.getName()) == null ? null : Integer.parseInt(headers.getHeaderString(RPCHeaders.RESTRICTIONS_STATE_HASH.getName()));
        Boolean areWatchDogResultsRequested = Boolean.valueOf(headers.getHeaderString(SpecialArg.REQUEST_WATCHDOG_CHECK_RESULTS.getName()));

        return new ServiceResultSideEffectsInfo(
                getClientCacheUpdateInternal(methodCaller, entitiesVersion, clientType, useRawEntities),
                LicenseService.getLicenseInfo(licenseHash, restrictionsStateHash),
                getWatchDogCheckResultsInternal(areWatchDogResultsRequested)
        );
    }

    @Nullable
    private static EntitiesUpdate getClientCacheUpdate(ServiceMethodCaller methodCaller,
            Map<SpecialArg, Object> argsMap) {
        // These casts throw `ClassCastException` if the map holds a value of another type under
        // the key. A missing key yields null.
        Integer entitiesRevision = (Integer) argsMap.get(SpecialArg.ENTITIES_VERSION);
        String clientType = (String) argsMap.get(SpecialArg.CLIENT_TYPE);
        Boolean useRawEntities = (Boolean) argsMap.get(SpecialArg.USE_RAW_ENTITIES);

        return getClientCacheUpdateInternal(methodCaller, entitiesRevision, clientType, useRawEntities);
    }

    @Nullable
    private static EntitiesUpdate getClientCacheUpdateInternal(ServiceMethodCaller methodCaller,
            @Nullable Integer entitiesRevision, String clientType, Boolean useRawEntities) {
        if (entitiesRevision == null || !methodCaller.isSendEntityUpdate(clientType))
            // ревизия не передана, либо метод с таким клиентом не посылает обновление
            return null;

        if (useRawEntities == null)
            useRawEntities = false;
        // The update is looked up by the simple name of the declaring class plus the method name.
        // Two classes with the same simple name therefore share a key.
        Method method = methodCaller.getMethod();
        return UpdateService.getEntitiesUpdate(entitiesRevision, clientType, method.getDeclaringClass().getSimpleName(), method.getName(), useRawEntities);
    }

    @Nullable
    private static LicenseInfoResult getLicenseInfo(Map<SpecialArg, Object> argsMap) {
        Integer licenseHash = (Integer) argsMap.get(SpecialArg.LICENSE_HASH);
        Integer restrictionsStateHash = (Integer) argsMap.get(SpecialArg.RESTRICTIONS_STATE_HASH);

        return LicenseService.getLicenseInfo(licenseHash, restrictionsStateHash);
    }


    @Nullable
    private static Collection<CheckResult> getWatchDogCheckResults(Map<SpecialArg, Object> argsMap) {
        return getWatchDogCheckResultsInternal((Boolean) argsMap.get(SpecialArg.REQUEST_WATCHDOG_CHECK_RESULTS));
    }

    @Nullable
    private static Collection<CheckResult> getWatchDogCheckResultsInternal(Boolean areWatchDogResultsRequested) {
        Collection<CheckResult> result = null;

        // Results are returned only when three conditions hold: side requests are not disabled in
        // the properties, the caller asked with `TRUE`, and the runtime has started. Otherwise
        // null is returned, even if the client asked.
        if (!RestoServiceLocator.get(RestoProperties.class).isDisableWatchDogCheckResultsSideRequests()) {
            if (areWatchDogResultsRequested != null &&
                    areWatchDogResultsRequested &&
                    RestoServiceLocator.get(RestoRuntimeManager.class).isStarted()) {
                result = SystemService.getWatchdogCheckResults();
            }
        }

        return result;
    }
}
