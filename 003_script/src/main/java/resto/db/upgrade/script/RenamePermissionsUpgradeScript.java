package resto.db.upgrade.script;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

/**
 * Base class for the upgrade script that renames permissions exist in db to new names.
 */
public abstract class RenamePermissionsUpgradeScript extends UpdatingPermissionUpgradeScript {

    /**
     * Old name -> new name
     */
    @NotNull
    private final Map<String, String> permissionsToRename;

    /**
     * Creates upgrade script
     *
     * @param permissionsToRename old name -> new name
     */
    protected RenamePermissionsUpgradeScript(@NotNull Map<String, String> permissionsToRename) {
        // Old names narrow the query, so only owners holding at least one of them are loaded.
        super(permissionsToRename.keySet());
        this.permissionsToRename = permissionsToRename;
    }

    /**
     * Creates upgrade script
     *
     * @param permissionToRename old name
     * @param newPermissionName new name
     */
    protected RenamePermissionsUpgradeScript(@NotNull String permissionToRename, @NotNull String newPermissionName) {
        super(Collections.singletonList(permissionToRename));
        permissionsToRename = new HashMap<>();
        permissionsToRename.put(permissionToRename, newPermissionName);
    }

    @Override
    protected boolean updatePermissionOwner(@NotNull XMLEntity entity) {
        XMLValue permissionsProperty = getPermissionsProperty(entity);
        if (permissionsProperty == null) {
            return false;
        }
        Map<String, String> permissionsMap = decodeMap(permissionsProperty.getMapValue());
        boolean changed = false;

        for (String oldName : permissionsToRename.keySet()) {
            // Only names present are renamed. An owner lacking all old names keeps changed false
            // and is not rewritten.
            if (permissionsMap.containsKey(oldName)) {
                String permissionState = permissionsMap.remove(oldName);
                // The state moves unchanged to the new name and replaces any state already stored
                // there. For example, {A=DENY, B=ALLOW} with A renamed to B becomes {B=DENY}.
                permissionsMap.put(permissionsToRename.get(oldName), permissionState);
                changed = true;
            }
        }
        if (changed) {
            permissionsProperty.setMapValue(encodeMap(permissionsMap));
        }
        return changed;
    }
}
