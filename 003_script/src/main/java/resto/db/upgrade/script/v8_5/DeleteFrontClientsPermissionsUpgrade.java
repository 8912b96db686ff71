/*
 * Configures the inherited permission-removal upgrade with two codes, CAN_VIEW_FRONT_CLIENT and
 * CAN_EDIT_FRONT_CLIENT, through its constructor.
 */
package resto.db.upgrade.script.v8_5;

import resto.db.upgrade.script.RemovePermissionsUpgradeScript;

public class DeleteFrontClientsPermissionsUpgrade extends RemovePermissionsUpgradeScript {
    public DeleteFrontClientsPermissionsUpgrade() {
        super("CAN_VIEW_FRONT_CLIENT", "CAN_EDIT_FRONT_CLIENT");
    }
}
