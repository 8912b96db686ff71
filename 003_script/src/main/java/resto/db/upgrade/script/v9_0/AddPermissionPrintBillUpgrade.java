/*
 * Passes a one-element list holding CAN_PRINT_BILL plus the value ALLOW to the inherited
 * permission-adding upgrade script.
 */
package resto.db.upgrade.script.v9_0;

import com.google.common.collect.Lists;

import resto.db.upgrade.script.AddPermissionsUpgradeScript;

public class AddPermissionPrintBillUpgrade extends AddPermissionsUpgradeScript {
    public AddPermissionPrintBillUpgrade() {
        super(Lists.newArrayList("CAN_PRINT_BILL"),"ALLOW");
    }
}
