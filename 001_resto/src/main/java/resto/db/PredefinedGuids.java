package resto.db;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Ids of the entities every database is seeded with, and of fixed markers. They are name-based,
 * so they are the same on every installation and replicate between servers; the system users
 * and the admin role also carry a fixed system name (login or code).
 */
public enum PredefinedGuids {
    ROLE_ADMIN("ADM"),
    USER_SYSTEM("system"),
    USER_ADMIN("admin"),
    USER_SYSTEM_INTEGRATION("integration"),
    USER_SYSTEM_REMOTE("remote"),
    USER_AUTOMATIC_OPERATIONS("automatic"),
    USER_DELIVERY("delivery"),
    USER_TRANSPORT("transport"),
    USER_API_IMPORT("api"),
    USER_IIKO("vendor"),
    USER_IIKOMINI("mini"),
    USER_PLUGIN_DEFAULT("plugin"),
    DB_LOCK_GLOBAL,
    EDI_SYSTEM_INTERNAL_GUID,
    EDI_SYSTEM_KONTUR_GUID,
    EDI_SYSTEM_EXTERNAL_API_GUID,
    EDI_SYSTEM_UNSPECIFIED_API_GUID,
    EMPTY_STREET_ID,
    ORDER_CUSTOMER_PERSISTENT_BUFFER,
    PAYMENT_METHOD_NONCASH,
    PAYMENT_METHOD_POSTPAY,
    PAYMENT_TYPE_CASH,
    PRODUCT_ROUNDING_DOWN_GUID,
    PRODUCT_ROUNDING_PRICE_PER_UNIT_GUID;

    @NotNull
    private final Guid id = Guid.named(PredefinedGuids.class.getSimpleName() + "." + name());
    @Nullable
    private final String systemName;

    PredefinedGuids() {
        this(null);
    }

    PredefinedGuids(@Nullable String systemName) {
        this.systemName = systemName;
    }

    @NotNull
    public Guid getId() {
        return id;
    }

    @Nullable
    public String getSystemName() {
        return systemName;
    }
}
