package resto.rpc;

import org.jetbrains.annotations.NotNull;

/** HTTP headers of the remote-call protocol. */
public enum RPCHeaders {
    /** The client type, one of {@link resto.ClientTypes}. */
    AUTH_TYPE("X-Resto-Client-Type"),
    /** The client's version, "major.minor.build.revision". */
    BACK_VERSION("X-Resto-Client-Version"),
    /** The launcher id of the calling terminal. */
    TERMINAL_ID("X-Resto-Terminal-Id"),
    LOGIN("X-Resto-Login"),
    /** The user's raw password. */
    PASSWORD("X-Resto-Password"),
    /** The edition the client works with ({@link resto.customization.Edition#getId()}); checked when sent. */
    EDITION("X-Resto-Edition"),
    /** The secret of the calling terminal's token, when it has one. */
    TERMINAL_TOKEN("X-Resto-Terminal-Token"),
    /** Tags the log lines of the call with the client's correlation token. */
    CORRELATION_ID("X-Resto-Correlation-Id"),
    LICENSE_HASH("X-Resto-License-Hash"),
    RESTRICTIONS_STATE_HASH("X-Resto-Restrictions-State-Hash"),
    /** In a refused answer: the {@link resto.back.security.ConnectionResult}. */
    AUTH_RESULT("X-Resto-Auth-Result");

    @NotNull
    private final String name;

    RPCHeaders(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public String getName() {
        return name;
    }
}
