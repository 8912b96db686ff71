/*
 * Configures the inherited permission-adding upgrade with CAN_DELIVERY_COURIER first and a
 * one-element set holding CAN_ASSIGN_COURIER_MYSELF second.
 */
package resto.db.upgrade.script.v9_0;

import java.util.Collections;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddPermissionCanAssignCourierMyself extends AddPermissionsByBasicPermissionUpgradeScript {
    public AddPermissionCanAssignCourierMyself() {
        super("CAN_DELIVERY_COURIER", Collections.singleton("CAN_ASSIGN_COURIER_MYSELF"));
    }
}
