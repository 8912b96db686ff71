/*
 * Configures the inherited permission-adding upgrade with CAN_APPROVE_DELIVERY first and a
 * one-element set holding CAN_ASSIGN_COURIERS second.
 */
package resto.db.upgrade.script.v9_0;

import java.util.Collections;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddPermissionCanAssignCouriers extends AddPermissionsByBasicPermissionUpgradeScript {
    public AddPermissionCanAssignCouriers() {
        super("CAN_APPROVE_DELIVERY", Collections.singleton("CAN_ASSIGN_COURIERS"));
    }
}
