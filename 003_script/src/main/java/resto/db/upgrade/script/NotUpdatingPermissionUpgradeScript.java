package resto.db.upgrade.script;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLEntity;

/**
 * Base class for the upgrade script that doesn't update permissions
 */
public abstract class NotUpdatingPermissionUpgradeScript extends PermissionUpgradeScript {

    /**
     * Creates upgrade script
     */
    protected NotUpdatingPermissionUpgradeScript() {
        // The empty list would select all owners, but no query runs because
        // isNeedUpdatePermissions is false. Forced replication still applies.
        super(Collections.emptyList());
    }

    @Override
    protected final boolean isNeedUpdatePermissions() {
        return false;
    }

    @Override
    protected final boolean updatePermissionOwner(@NotNull XMLEntity entity) {
        return false;
    }
}
