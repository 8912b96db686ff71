/*
 * Passes the single permission code CAN_REPEAT_CHEQUE to the RemovePermissionsUpgradeScript
 * constructor.
 */
package resto.db.upgrade.script.v7_1;

import resto.db.upgrade.script.RemovePermissionsUpgradeScript;

public class DropRepeatChequePermissionsUpgrade extends RemovePermissionsUpgradeScript {

    public DropRepeatChequePermissionsUpgrade() {
        super("CAN_REPEAT_CHEQUE");
    }
}
