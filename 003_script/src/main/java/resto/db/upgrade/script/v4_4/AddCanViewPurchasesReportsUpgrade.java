/*
 * Upgrade step that passes the basic code CAN_VIEW_STORE_REST and a one-element set holding
 * CAN_VIEW_PURCHASES_REPORTS to the inherited permission logic.
 */
package resto.db.upgrade.script.v4_4;

import java.util.Collections;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddCanViewPurchasesReportsUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {

    public AddCanViewPurchasesReportsUpgrade() {
        super("CAN_VIEW_STORE_REST", Collections.singleton("CAN_VIEW_PURCHASES_REPORTS"));
    }
}
