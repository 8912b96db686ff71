/*
 * String constants for the kinds of client, and checks that compare a client type against them.
 * Each check calls equals on the constant, so a null or unknown client type gives false rather
 * than an exception. The front and integration checks accept several variants.
 */
package resto;

import org.jetbrains.annotations.Nullable;

/**
 * The kinds of client that call the server, as sent in the client-type argument or header, and
 * as named in {@code @EntityCachingPolicy(excludeFrom)}.
 */
public final class ClientTypes {
    public static final String BACK = "BACK";
    public static final String FRONT = "FRONT";
    public static final String FRONT_FF = "FRONT_FF";
    public static final String FRONT_TS = "FRONT_TS";
    public static final String DELIVERY = "DELIVERY";
    public static final String SERVER = "SERVER";
    public static final String INTEGRATION = "INTEGRATION";
    public static final String INTEGRATION_LIGHT = "INTEGRATION_LIGHT";
    public static final String UPDATER = "UPDATER";
    public static final String RESTAPI = "RESTAPI";

    /**
     * Holds the ten constants in the order they are declared; a constant added above is not added
     * to this array by itself.
     */
    public static final String[] ALL_CLIENT_TYPES = {
            BACK, FRONT, FRONT_FF, FRONT_TS, DELIVERY, SERVER, INTEGRATION, INTEGRATION_LIGHT, UPDATER, RESTAPI
    };

    /**
     * Never instantiated: the class offers only constants and static checks.
     */
    private ClientTypes() {
    }

    public static boolean isBack(@Nullable String clientType) {
        return BACK.equals(clientType);
    }

    /** Any front variant. */
    public static boolean isFront(@Nullable String clientType) {
        // True for exactly three values, FRONT, FRONT_FF and FRONT_TS, and false for null.
        return FRONT.equals(clientType) || FRONT_FF.equals(clientType) || FRONT_TS.equals(clientType);
    }

    public static boolean isDelivery(@Nullable String clientType) {
        return DELIVERY.equals(clientType);
    }

    public static boolean isServer(@Nullable String clientType) {
        return SERVER.equals(clientType);
    }

    /** Either integration variant. */
    public static boolean isIntegration(@Nullable String clientType) {
        // True for INTEGRATION and INTEGRATION_LIGHT, and false for null.
        return INTEGRATION.equals(clientType) || INTEGRATION_LIGHT.equals(clientType);
    }

    public static boolean isUpdater(@Nullable String clientType) {
        return UPDATER.equals(clientType);
    }
}
