package resto.db.upgrade.script;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

/**
 * Base class for the upgrade scripts that give every permission owner new permissions in a fixed
 * state.
 */
public abstract class AddPermissionsUpgradeScript extends BaseAddPermissionsUpgradeScript {
    @NotNull
    private final Collection<String> permissionsToAdd;
    @NotNull
    private final String state;

    /**
     * @param permissionsToAdd permissions to add
     * @param state            their state
     */
    protected AddPermissionsUpgradeScript(@NotNull Collection<String> permissionsToAdd, @NotNull String state) {
        super(Collections.emptyList());
        this.permissionsToAdd = permissionsToAdd;
        this.state = state;
    }

    @Override
    protected boolean updatePermissionOwner(@NotNull XMLEntity entity) {
        return addPermissionOldScripts(entity, permissionsToAdd, state);
    }

    /**
     * Adds to the owner's permissions those it lacks, in the state; existing entries are kept, so
     * running again changes nothing. An owner without permissions gets them.
     *
     * @return whether anything was added
     */
    public static boolean addPermissionOldScripts(@NotNull XMLEntity entity, @NotNull Collection<String> permissions,
                                                  @NotNull String state) {
        XMLValue permissionsProperty = getPermissionsProperty(entity);
        if (permissionsProperty == null) {
            permissionsProperty = createPermissionsProperty(entity);
        }
        Map<String, String> existing = decodeMap(permissionsProperty.getMapValue());
        boolean changed = false;
        for (String permission : permissions) {
            if (!existing.containsKey(permission)) {
                existing.put(permission, state);
                permissionsProperty.createPropertyUnchecked("k").setStringValue(permission);
                permissionsProperty.createPropertyUnchecked("v").setStringValue(state);
                changed = true;
            }
        }
        return changed;
    }
}
