/*
 * Base for scripts that add permissions. Its final rule lets runUpgradeScript rewrite User and
 * Role entities only when isChainOrStandaloneRMS() is true.
 */
package resto.db.upgrade.script;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for the upgrade script that updates permissions
 */
public abstract class BaseAddPermissionsUpgradeScript extends PermissionUpgradeScript {


    public BaseAddPermissionsUpgradeScript(@NotNull Collection<String> existingPermissions) {
        super(existingPermissions);
    }

    @Override
    protected final boolean isNeedUpdatePermissions() {
        return isChainOrStandaloneRMS();
    }
}
