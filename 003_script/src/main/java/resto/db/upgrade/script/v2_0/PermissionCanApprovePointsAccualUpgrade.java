/*
 * Passes CAN_AUTH_PAYMENT as the basic permission and CAN_APPROVE_POINTS_ACCURAL as the only added
 * code to the inherited upgrade, with no logic of its own.
 */
package resto.db.upgrade.script.v2_0;

import java.util.Collections;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class PermissionCanApprovePointsAccualUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {
    public PermissionCanApprovePointsAccualUpgrade() {
        super("CAN_AUTH_PAYMENT", Collections.singleton("CAN_APPROVE_POINTS_ACCURAL"));
    }
}
