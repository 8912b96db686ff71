package resto.rpc;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

import resto.back.cache.EntitiesUpdate;
import resto.licensing.LicenseInfoResult;
import resto.watchdog.CheckResult;

/** What a successful answer brings besides the return value; each part is null when not asked for. */
public class ServiceResultSideEffectsInfo {
    @Nullable
    private final EntitiesUpdate entitiesUpdate;
    @Nullable
    private final LicenseInfoResult licenseInfo;
    @Nullable
    private final Collection<CheckResult> checkResults;

    public ServiceResultSideEffectsInfo(@Nullable EntitiesUpdate entitiesUpdate, @Nullable LicenseInfoResult licenseInfo,
                                        @Nullable Collection<CheckResult> checkResults) {
        this.entitiesUpdate = entitiesUpdate;
        this.licenseInfo = licenseInfo;
        this.checkResults = checkResults;
    }

    /** The changes of the client's entity cache since its ENTITIES_VERSION. */
    @Nullable
    public EntitiesUpdate getEntitiesUpdate() {
        return entitiesUpdate;
    }

    /** The licence state, when the client's hashes are out of date. */
    @Nullable
    public LicenseInfoResult getLicenseInfo() {
        return licenseInfo;
    }

    /** The watchdog's problems for this user. */
    @Nullable
    public Collection<CheckResult> getCheckResults() {
        return checkResults;
    }
}
