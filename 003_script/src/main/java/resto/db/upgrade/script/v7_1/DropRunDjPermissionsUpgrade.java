/*
 * Passes the single code CAN_RUN_DJ to the RemovePermissionsUpgradeScript constructor.
 */
package resto.db.upgrade.script.v7_1;

import resto.db.upgrade.script.RemovePermissionsUpgradeScript;

public class DropRunDjPermissionsUpgrade extends RemovePermissionsUpgradeScript {

    public DropRunDjPermissionsUpgrade() {
        super("CAN_RUN_DJ");
    }
}
