package resto.rpc;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The return value of an operation with the side effects of its call. */
public class ServiceMethodCallResult {
    @Nullable
    private final Object result;
    @NotNull
    private final ServiceResultSideEffectsInfo sideEffects;

    ServiceMethodCallResult(@Nullable Object result, @NotNull ServiceResultSideEffectsInfo sideEffects) {
        this.result = result;
        this.sideEffects = sideEffects;
    }

    @Nullable
    public Object getResult() {
        return result;
    }

    @NotNull
    public ServiceResultSideEffectsInfo getSideEffects() {
        return sideEffects;
    }
}
