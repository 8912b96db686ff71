/*
 * Upgrade step that reuses CAN_ACCESS_ADMINISTRATION as the basic code and passes a one-element
 * set holding CAN_ACCESS_SYNCHRO_MONITOR to the inherited logic.
 */
package resto.db.upgrade.script.v5_3;

import java.util.Collections;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddCanAccessSynchroMonitorPermissionUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {

    public AddCanAccessSynchroMonitorPermissionUpgrade() {
        super("CAN_ACCESS_ADMINISTRATION", Collections.singleton("CAN_ACCESS_SYNCHRO_MONITOR"));
    }
}
