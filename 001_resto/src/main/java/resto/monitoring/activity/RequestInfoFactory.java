/*
 * Builds the RequestInfo of a remote call or of a page from the current terminal session and user,
 * with the call statistic of the current thread. Both methods must run on the thread that serves
 * the request, because RequestInfo records the current thread and statistic() reads or starts the
 * thread-local statistic.
 */
package resto.monitoring.activity;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.db.Guid;
import resto.front.User;
import resto.rpc.RequestCallIdHelper;
import resto.rpc.ServiceMethodCallStatistic;
import resto.rpc.SpecialArg;

/** Builds the {@link RequestInfo} of a request on the thread serving it. */
public final class RequestInfoFactory {
    private RequestInfoFactory() {
    }

    /** A remote call; the client type is the call's CLIENT_TYPE argument, else that of its session. */
    @NotNull
    public static RequestInfo createServiceCallRequest(@NotNull String serviceClass, @NotNull String methodName,
                                                       @NotNull Map<String, Object> arguments,
                                                       @NotNull Map<SpecialArg, Object> specialArgs,
                                                       @Nullable HttpServletRequest request) {
        TerminalSession session = TerminalSessionImpl.tryGet();
        // The CLIENT_TYPE special argument must be a String; any other type fails this cast.
        String clientType = (String) specialArgs.get(SpecialArg.CLIENT_TYPE);
        if (clientType == null && session != null) {
            // Falls back to the session's client type only when the call names none; with neither
            // present, the client type stays null.
            clientType = session.getClientType();
        }
        // Each call gets a new id. The name joins class and method, for example "OrderService" and
        // "save" give "OrderService.save".
        return new RequestInfo(RequestCallIdHelper.newRequestId(), serviceClass, methodName,
                serviceClass + "." + methodName, arguments, request, clientType, userLoginOrCode(), statistic());
    }

    /** A page; its arguments are the request parameters. */
    @NotNull
    public static RequestInfo createJspRequest(@NotNull Guid requestId, @NotNull HttpServletRequest request) {
        Map<String, String> parameters = new LinkedHashMap<>();
        // A parameter with several values is joined with commas, for example ?id=1&id=2 gives
        // id="1,2". The LinkedHashMap keeps the order the parameter map iterates in.
        request.getParameterMap().forEach((name, values) -> parameters.put(name, String.join(",", Arrays.asList(values))));
        TerminalSession session = TerminalSessionImpl.tryGet();
        // Unlike a service call, a page keeps the id its caller passes in and is named by its
        // request URI.
        return new RequestInfo(requestId, null, null, request.getRequestURI(), parameters, request,
                session == null ? null : session.getClientType(), userLoginOrCode(), statistic());
    }

    @Nullable
    private static String userLoginOrCode() {
        // Null when the current call has no user.
        User user = TerminalSessionImpl.getUserSafe();
        return user == null ? null : user.getLoginNameOrCode();
    }

    @NotNull
    private static ServiceMethodCallStatistic statistic() {
        ServiceMethodCallStatistic statistic = ActivityManager.getCurrentCallInfoStatistics();
        // Reuses a statistic already started on this thread; otherwise it starts one and stores it
        // in the thread-local, so later lookups on the thread find the same object.
        return statistic != null ? statistic : ActivityManager.initCurrentCallInfoStatistics();
    }
}
