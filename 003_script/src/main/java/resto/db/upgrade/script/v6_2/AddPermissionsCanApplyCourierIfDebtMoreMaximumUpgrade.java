/*
 * Passes the inherited permission upgrade CAN_APPROVE_DELIVERY as its basic key, with
 * CAN_APPLY_COURIER_IF_DEBT_MORE_MAXIMUM as the one added key in an immutable singleton set.
 */
package resto.db.upgrade.script.v6_2;

import java.util.Collections;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddPermissionsCanApplyCourierIfDebtMoreMaximumUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {
    
    public AddPermissionsCanApplyCourierIfDebtMoreMaximumUpgrade() {
        super("CAN_APPROVE_DELIVERY",
                Collections.singleton("CAN_APPLY_COURIER_IF_DEBT_MORE_MAXIMUM"));
    }
}
