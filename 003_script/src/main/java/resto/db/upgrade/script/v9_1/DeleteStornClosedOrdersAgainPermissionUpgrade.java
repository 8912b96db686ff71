/*
 * Works entirely through the inherited removal script; its only own behaviour is the single
 * permission code passed to super.
 */
package resto.db.upgrade.script.v9_1;

import resto.db.upgrade.script.RemovePermissionsUpgradeScript;

/** Удаляет право CAN_STORN_CLOSED_ORDERS_AGAIN. */
public class DeleteStornClosedOrdersAgainPermissionUpgrade extends RemovePermissionsUpgradeScript {
    public DeleteStornClosedOrdersAgainPermissionUpgrade() {
        super("CAN_STORN_CLOSED_ORDERS_AGAIN");
    }
}
