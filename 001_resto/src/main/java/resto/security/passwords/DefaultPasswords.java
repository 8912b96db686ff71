package resto.security.passwords;

import org.jetbrains.annotations.NotNull;

/**
 * The passwords the users created on a new database start with (see {@code CafeSetup}); they are
 * documented in the README and meant to be changed after the first login.
 */
public enum DefaultPasswords {
    ADMIN("resto#test"),
    SYSTEM_INTEGRATION("integration#test"),
    DELIVERY("delivery#test"),
    TRANSPORT("transport#test"),
    API_IMPORT("api#test"),
    /** Of the service user another server of the chain calls this one as (replication). */
    REMOTE("remote#test");

    private final String raw;

    DefaultPasswords(String raw) {
        this.raw = raw;
    }

    @NotNull
    public String getRaw() {
        return raw;
    }

    @NotNull
    public String getSha1Hash() {
        return RestoPasswordEncoder.encodeRaw(raw);
    }
}
