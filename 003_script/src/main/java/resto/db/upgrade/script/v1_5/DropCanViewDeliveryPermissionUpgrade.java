package resto.db.upgrade.script.v1_5;

import resto.db.upgrade.script.RemovePermissionsUpgradeScript;

public class DropCanViewDeliveryPermissionUpgrade extends RemovePermissionsUpgradeScript {
    public DropCanViewDeliveryPermissionUpgrade() {
        // Only CAN_VIEW_DELIVERY is passed; no other code is named here.
        super("CAN_VIEW_DELIVERY");
    }
}
