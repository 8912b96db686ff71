package resto.db.upgrade.script;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for the upgrade scripts that change existing permissions: they change the stored
 * permissions on every server, a replicating RMS included.
 */
public abstract class UpdatingPermissionUpgradeScript extends PermissionUpgradeScript {

    /**
     * @param existingPermissions permissions that narrow the owners to update (empty: all owners)
     */
    protected UpdatingPermissionUpgradeScript(@NotNull Collection<String> existingPermissions) {
        super(existingPermissions);
    }

    @Override
    protected final boolean isNeedUpdatePermissions() {
        return true;
    }
}
