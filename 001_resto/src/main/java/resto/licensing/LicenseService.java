package resto.licensing;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.Guid;

/**
 * The server's view of its licence. Every answer comes from the licence server; nothing here
 * grants what the licence server does not.
 */
public final class LicenseService {
    private static final LicenseServer SERVER = LicenseServer.INSTANCE;

    private LicenseService() {
    }

    /** Whether a licence is installed at all; the start hands this to the runtime manager. */
    public static boolean isLicensed() {
        return SERVER.isLicensed();
    }

    /** @param moduleId a {@link ModuleId#getValue()} */
    public static boolean isModulePresent(int moduleId) {
        return SERVER.isModulePresent(moduleId);
    }

    public static boolean isRegionalFeatureEnabled(@NotNull RegionalFeatureId feature) {
        return SERVER.isRegionalFeatureEnabled(feature);
    }

    /**
     * The licence state for a client that knows the given hashes: null when it sent none or both
     * still match, otherwise the current state.
     */
    @Nullable
    public static LicenseInfoResult getLicenseInfo(@Nullable Integer licenseHash, @Nullable Integer restrictionsStateHash) {
        if (licenseHash == null && restrictionsStateHash == null) {
            return null;
        }
        int currentLicenseHash = SERVER.getLicenseHash();
        int currentRestrictionsHash = SERVER.getRestrictionsStateHash();
        if (Objects.equals(licenseHash, currentLicenseHash) && Objects.equals(restrictionsStateHash, currentRestrictionsHash)) {
            return null;
        }
        return new LicenseInfoResult(currentLicenseHash, currentRestrictionsHash, Arrays.stream(ModuleId.values())
                .map(ModuleId::getValue)
                .filter(LicenseService::isModulePresent)
                .collect(Collectors.toList()));
    }

    /**
     * Renews the connection leases the calling client reports holding.
     *
     * @throws RestoException if the licence server does not confirm them all
     */
    public static void updateLicenseConnections(@NotNull Collection<Guid> connectionIds, @NotNull HttpServletRequest request,
                                                @Nullable String userLoginOrCode) {
        if (!SERVER.renewConnections(connectionIds, request.getRemoteAddr(), userLoginOrCode)) {
            throw RestoException.format("Licence connections %s of '%s' at %s are not confirmed by the licence server",
                    connectionIds, userLoginOrCode, request.getRemoteAddr());
        }
    }
}
