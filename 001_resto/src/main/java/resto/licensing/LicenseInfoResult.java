package resto.licensing;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;

/**
 * The licence state sent to a client with a call result when the hashes it knows are outdated:
 * the new hashes to send back next time and the licensed module ids.
 */
@DataClass
public class LicenseInfoResult {
    private final int licenseHash;
    private final int restrictionsStateHash;
    @NotNull
    private final List<Integer> moduleIds;

    protected LicenseInfoResult() {
        this(0, 0, List.of());
    }

    public LicenseInfoResult(int licenseHash, int restrictionsStateHash, @NotNull List<Integer> moduleIds) {
        this.licenseHash = licenseHash;
        this.restrictionsStateHash = restrictionsStateHash;
        this.moduleIds = moduleIds;
    }
}
