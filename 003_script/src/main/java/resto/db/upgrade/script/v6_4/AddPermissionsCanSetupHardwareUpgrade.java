/*
 * Configures the AddPermissionsByBasicPermissionUpgradeScript base with basic permission
 * CAN_ACCESS_ADMINISTRATION and a one-element set holding CAN_SETUP_HARDWARE.
 */
package resto.db.upgrade.script.v6_4;

import java.util.Collections;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddPermissionsCanSetupHardwareUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {

    public AddPermissionsCanSetupHardwareUpgrade(){
        super("CAN_ACCESS_ADMINISTRATION", Collections.singleton("CAN_SETUP_HARDWARE"));
    }
}
