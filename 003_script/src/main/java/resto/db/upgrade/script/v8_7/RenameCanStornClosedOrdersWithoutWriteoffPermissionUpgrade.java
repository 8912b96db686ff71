/*
 * Passes two permission codes, CAN_STORN_CLOSED_ORDERS_WITHOUT_WRITEOFF then
 * CAN_STORN_CLOSED_ORDERS_WITH_WRITEOFF, in that order, to the inherited permission-renaming
 * upgrade script.
 */
package resto.db.upgrade.script.v8_7;

import resto.db.upgrade.script.RenamePermissionsUpgradeScript;

public class RenameCanStornClosedOrdersWithoutWriteoffPermissionUpgrade extends RenamePermissionsUpgradeScript {
    public RenameCanStornClosedOrdersWithoutWriteoffPermissionUpgrade() {
        super("CAN_STORN_CLOSED_ORDERS_WITHOUT_WRITEOFF", "CAN_STORN_CLOSED_ORDERS_WITH_WRITEOFF");
    }
}
