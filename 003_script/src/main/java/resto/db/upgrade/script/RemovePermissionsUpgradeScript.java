/*
 * Deletes the listed permission entries from each loaded User or Role permissions map. The names
 * also go to the parent, which uses them to select owners. The entity is reported as changed, and
 * then saved, only when at least one entry was actually removed.
 */
package resto.db.upgrade.script;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

/**
 * Base class for the upgrade script that removes permissions.
 */
public abstract class RemovePermissionsUpgradeScript extends UpdatingPermissionUpgradeScript {

    @NotNull
    private final Collection<String> permissionsToRemove;

    /**
     * Creates upgrade script.
     *
     * @param permissionsToRemove permissions to remove
     */
    protected RemovePermissionsUpgradeScript(@NotNull String... permissionsToRemove) {
        super(Arrays.asList(permissionsToRemove));
        this.permissionsToRemove = Arrays.asList(permissionsToRemove);
    }

    @Override
    protected boolean updatePermissionOwner(@NotNull XMLEntity entity) {
        XMLValue permissionsProperty = getPermissionsProperty(entity);
        // An owner without a permissions property is reported unchanged.
        if (permissionsProperty == null) {
            return false;
        }
        Map<String, String> permissionsMap = decodeMap(permissionsProperty.getMapValue());
        int sizeBeforeChange = permissionsMap.size();

        permissionsToRemove.forEach(permissionsMap::remove);
        // A size drop is what shows that something was removed. Example: {A, B, C} with [B, D] to
        // remove goes from 3 to 2 entries, so the map is rewritten and true is returned.
        if (sizeBeforeChange == permissionsMap.size()) {
            return false;
        }

        permissionsProperty.setMapValue(encodeMap(permissionsMap));
        return true;
    }
}
