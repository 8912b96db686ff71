/*
 * Upgrade step that reuses CAN_APPROVE_DELIVERY as the basic code and passes a one-element set
 * holding CAN_SET_ACTUAL_DELIVERY_TIME to the inherited logic.
 */
package resto.db.upgrade.script.v4_1;

import java.util.Collections;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddCanSetActualDeliveryTimePermissionUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {

    public AddCanSetActualDeliveryTimePermissionUpgrade() {
        super("CAN_APPROVE_DELIVERY", Collections.singleton("CAN_SET_ACTUAL_DELIVERY_TIME"));
    }
}
