/*
 * Hands the inherited permission-adding upgrade CAN_PROCESS_PREPAY as its first argument and a
 * one-element set holding CAN_VIEW_AND_EDIT_PREPAY.
 */
package resto.db.upgrade.script.v8_5;

import java.util.Collections;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddPermissionCanViewAndEditPrepayUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {
    public AddPermissionCanViewAndEditPrepayUpgrade() {
        super("CAN_PROCESS_PREPAY", Collections.singleton("CAN_VIEW_AND_EDIT_PREPAY"));
    }
}
