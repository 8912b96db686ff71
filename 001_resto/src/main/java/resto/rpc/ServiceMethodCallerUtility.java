package resto.rpc;

import java.util.Map;

import javax.ws.rs.core.HttpHeaders;

import org.jetbrains.annotations.NotNull;

/** Builds what an answer brings besides its return value: from the call's special arguments, or from the headers of a REST call. */
public interface ServiceMethodCallerUtility {
    @NotNull
    ServiceResultSideEffectsInfo getSideEffectsInfo(@NotNull ServiceMethodCaller methodCaller,
                                                    @NotNull Map<SpecialArg, Object> specialArgsMap);

    @NotNull
    ServiceResultSideEffectsInfo getSideEffectsInfo(@NotNull ServiceMethodCaller methodCaller, @NotNull HttpHeaders headers);
}
