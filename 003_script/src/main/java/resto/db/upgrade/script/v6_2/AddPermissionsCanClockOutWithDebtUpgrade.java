/*
 * Passes the inherited permission upgrade CAN_CLOSE_SESSION as its basic key and an immutable
 * singleton set holding only CAN_CLOCK_OUT_WITH_DEBT.
 */
package resto.db.upgrade.script.v6_2;

import java.util.Collections;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddPermissionsCanClockOutWithDebtUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {
    
    public AddPermissionsCanClockOutWithDebtUpgrade() {
        super("CAN_CLOSE_SESSION",
                Collections.singleton("CAN_CLOCK_OUT_WITH_DEBT"));
    }
}
