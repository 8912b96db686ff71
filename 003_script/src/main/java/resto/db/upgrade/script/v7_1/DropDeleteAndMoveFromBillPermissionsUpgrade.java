/*
 * Passes two permission codes, CAN_DELETE_FROM_BILL and CAN_MOVE_FROM_BILL, to the
 * RemovePermissionsUpgradeScript constructor.
 */
package resto.db.upgrade.script.v7_1;

import resto.db.upgrade.script.RemovePermissionsUpgradeScript;

public class DropDeleteAndMoveFromBillPermissionsUpgrade extends RemovePermissionsUpgradeScript {

    public DropDeleteAndMoveFromBillPermissionsUpgrade() {
        super("CAN_DELETE_FROM_BILL",
              "CAN_MOVE_FROM_BILL");
    }
}
