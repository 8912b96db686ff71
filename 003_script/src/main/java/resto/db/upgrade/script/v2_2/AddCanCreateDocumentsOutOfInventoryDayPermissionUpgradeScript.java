/*
 * Passes the single code CAN_CREATE_DOCUMENTS_OUT_OF_INVENTORY_DAY and the value ALLOW to the
 * inherited add-permissions upgrade, which does all the work.
 */
package resto.db.upgrade.script.v2_2;

import java.util.Collections;

import resto.db.upgrade.script.AddPermissionsUpgradeScript;

public class AddCanCreateDocumentsOutOfInventoryDayPermissionUpgradeScript extends AddPermissionsUpgradeScript {
    public AddCanCreateDocumentsOutOfInventoryDayPermissionUpgradeScript() {
        super(Collections.singleton("CAN_CREATE_DOCUMENTS_OUT_OF_INVENTORY_DAY"), "ALLOW");
    }
}
