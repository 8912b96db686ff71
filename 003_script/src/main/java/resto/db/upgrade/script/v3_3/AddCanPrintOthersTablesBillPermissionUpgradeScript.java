/*
 * Passes CAN_ACCESS_OTHERS_TABLES as the basic permission and CAN_PRINT_OTHERS_TABLES_BILL as the
 * only added code to the inherited upgrade, with no logic of its own.
 */
package resto.db.upgrade.script.v3_3;

import java.util.Collections;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddCanPrintOthersTablesBillPermissionUpgradeScript extends AddPermissionsByBasicPermissionUpgradeScript {
    public AddCanPrintOthersTablesBillPermissionUpgradeScript() {
        super("CAN_ACCESS_OTHERS_TABLES", Collections.singleton("CAN_PRINT_OTHERS_TABLES_BILL"));
    }
}
