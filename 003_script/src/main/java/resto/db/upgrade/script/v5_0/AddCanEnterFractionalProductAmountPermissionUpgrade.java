/*
 * Adds CAN_ENTER_FRACTIONAL_PRODUCT_AMOUNT with value ALLOW to each permission owner the parent
 * script passes in, but only when that owner already allows orders or other tables. The override
 * reads the owner's permissions property, decodes its map and delegates the write to the shared
 * helper.
 */
package resto.db.upgrade.script.v5_0;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.db.upgrade.script.AddPermissionsUpgradeScript;
import resto.db.upgrade.script.UpdatingPermissionUpgradeScript;

public class AddCanEnterFractionalProductAmountPermissionUpgrade extends UpdatingPermissionUpgradeScript {

    /**
     * The two codes handed to the parent match the two checked below.
     */
    public AddCanEnterFractionalProductAmountPermissionUpgrade() {
        super(Arrays.asList(
                "CAN_HAVE_ORDERS",
                "CAN_ACCESS_OTHERS_TABLES"));
    }

    @Override
    protected boolean updatePermissionOwner(@NotNull XMLEntity entity) {
        XMLValue permissionProperty = getPermissionsProperty(entity);
        // An owner with no permissions property is left unchanged.
        if (permissionProperty == null) {
            return false;
        }


        final Map<String, String> permissions = decodeMap(permissionProperty.getMapValue());
        // Either code being ALLOW is enough: CAN_HAVE_ORDERS=ALLOW with CAN_ACCESS_OTHERS_TABLES
        // absent passes, while both absent or DENY returns false.
        if (!"ALLOW".equals(permissions.get("CAN_HAVE_ORDERS")) &&
                !"ALLOW".equals(permissions.get("CAN_ACCESS_OTHERS_TABLES"))) {
            return false;
        }

        // The helper's result is returned as the changed flag.
        return AddPermissionsUpgradeScript.addPermissionOldScripts(entity,
                Collections.singleton("CAN_ENTER_FRACTIONAL_PRODUCT_AMOUNT"), "ALLOW");
    }
}
