package resto.rpc;

import java.lang.reflect.Type;
import java.util.List;

import com.google.common.reflect.TypeToken;

import org.jetbrains.annotations.NotNull;

import resto.validate.ValidationWarning;

/**
 * Arguments every call may carry besides its own: elements of the request body (and, on the REST
 * path, headers) with these names. They steer the call's side effects and validation.
 */
public enum SpecialArg {
    /** One of {@link resto.ClientTypes}. */
    CLIENT_TYPE("clientType", String.class),
    /** The revision of the client's entity cache: the answer brings the changes after it. */
    ENTITIES_VERSION("entitiesVersion", Integer.class),
    USE_RAW_ENTITIES("useRawEntities", Boolean.class),
    LICENSE_HASH("licenseHash", Integer.class),
    RESTRICTIONS_STATE_HASH("restrictionsStateHash", Integer.class),
    REQUEST_WATCHDOG_CHECK_RESULTS("requestWatchdogCheckResults", Boolean.class),
    /** Ids of the licence connections the client holds, separated by commas. */
    OBTAINED_LICENSE_CONNECTIONS_IDS("obtainedLicenseConnectionsIds", String.class),
    /** false: the call skips the checks that only warn (the user has accepted them). */
    ENABLE_WARNINGS("enableWarnings", Boolean.class),
    /** The warnings the user has accepted for this call. */
    SUPPRESS_WARNINGS("suppressWarnings", new TypeToken<List<ValidationWarning>>() { }.getType());

    @NotNull
    private final String name;
    @NotNull
    private final Type type;

    SpecialArg(@NotNull String name, @NotNull Type type) {
        this.name = name;
        this.type = type;
    }

    @NotNull
    public String getName() {
        return name;
    }

    /** The type of the value in the request body. */
    @NotNull
    public Type getType() {
        return type;
    }
}
