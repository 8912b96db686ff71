/*
 * Extends User and Role permission maps: when an owner holds a listed basic permission in state
 * ALLOW, DENY or WHERE_RESPONSIBLE, each permission listed for it that the owner lacks is added
 * with that same state. Both constructors pass the basic permission names to the parent, which
 * uses them to pick which owners to load. The runner calls updatePermissionOwner for each loaded
 * entity and saves the entity only when it returns true.
 */
package resto.db.upgrade.script;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

/**
 * Base class for the upgrade script that adds permissions based on existing basic permission.
 */
public abstract class AddPermissionsByBasicPermissionUpgradeScript extends BaseAddPermissionsUpgradeScript {

    /**
     * Basic permission name mapped to the permissions it grants. The keys are also the parent's
     * query filter.
     */
    @NotNull
    private final Map<String, Collection<String>> permissionsToAddByBasicPermissions;

    /**
     * Creates upgrade script
     *
     * @param basicPermission  basic permission to add permissions
     * @param permissionsToAdd permissions to add based on basic
     */
    protected AddPermissionsByBasicPermissionUpgradeScript(@NotNull String basicPermission, @NotNull Collection<String> permissionsToAdd) {
        super(Collections.singletonList(basicPermission));
        this.permissionsToAddByBasicPermissions = new HashMap<>();
        permissionsToAddByBasicPermissions.put(basicPermission, permissionsToAdd);

    }

    /**
     * Creates upgrade script
     *
     * @param permissionsToAddByBasicPermissions basic permission -> permissions to add based on basic
     */
    protected AddPermissionsByBasicPermissionUpgradeScript(@NotNull Map<String, Collection<String>> permissionsToAddByBasicPermissions) {
        super(permissionsToAddByBasicPermissions.keySet());
        this.permissionsToAddByBasicPermissions = permissionsToAddByBasicPermissions;
    }

    @Override
    protected boolean updatePermissionOwner(@NotNull XMLEntity entity) {
        XMLValue permissionsProperty = getPermissionsProperty(entity);
        // An owner without a permissions property is left as is. No property is created for it.
        if (permissionsProperty == null) {
            return false;
        }

        Map<String, String> permissionsMap = decodeMap(permissionsProperty.getMapValue());
        boolean changed = false;

        for (Map.Entry<String, Collection<String>> entry : permissionsToAddByBasicPermissions.entrySet()) {
            String basicPermission = entry.getKey();

            String basicPermissionState = permissionsMap.get(basicPermission);
            // A missing basic permission (null) or one in any other state grants nothing.
            if (!PERMISSION_STATES_TO_CHECK.contains(basicPermissionState)) {
                continue;
            }

            Collection<String> permissionsToAdd = entry.getValue();
            for (String permissionToAdd : permissionsToAdd) {
                // Existing entries are never overwritten, so a second run changes nothing.
                // Example: A=ALLOW with [B, C] to add and C=DENY already present gives B=ALLOW,
                // and C stays DENY.
                if (permissionsMap.containsKey(permissionToAdd)) {
                    continue;
                }
                // If several basic permissions list the same new permission, the one iterated
                // first sets its state.
                permissionsMap.put(permissionToAdd, basicPermissionState);
                changed = true;
            }
        }
        // The map is written back only when something was added. The returned flag decides whether
        // runUpgradeScript calls dao.update.
        if (changed) {
            permissionsProperty.setMapValue(encodeMap(permissionsMap));
        }
        return changed;
    }
}
