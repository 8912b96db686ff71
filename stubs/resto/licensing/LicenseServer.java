// Stand-in for the vendor's licence server, which this build cannot reach. It always refuses: no
// licence, no module, no regional feature, and it confirms no connection lease.
package resto.licensing;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;

/** What {@link LicenseService} asks the licence server; every answer is a refusal. */
public final class LicenseServer {
    public static final LicenseServer INSTANCE = new LicenseServer();

    private LicenseServer() {
    }

    public boolean isLicensed() {
        return false;
    }

    public boolean isModulePresent(int moduleId) {
        return false;
    }

    public boolean isRegionalFeatureEnabled(@NotNull RegionalFeatureId feature) {
        return false;
    }

    /** Hash of the installed licence; with none installed it is 0. */
    public int getLicenseHash() {
        return 0;
    }

    /** Hash of the current state of the licence restrictions; with no licence it is 0. */
    public int getRestrictionsStateHash() {
        return 0;
    }

    /** Renews the connection leases a client holds; true only if every one of them is confirmed. */
    public boolean renewConnections(@NotNull Collection<Guid> connectionIds, @Nullable String clientAddress,
                                    @Nullable String user) {
        return false;
    }
}
