/*
 * Upgrade step that passes the basic code CAN_ACCESS_REPORTS and a one-element set holding
 * CAN_EDIT_SHARED_OLAP_REPORTS to the inherited permission logic.
 */
package resto.db.upgrade.script.v5_3;

import java.util.Collections;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddCanEditSharedOlapReportsUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {


    public AddCanEditSharedOlapReportsUpgrade() {
        super("CAN_ACCESS_REPORTS", Collections.singleton("CAN_EDIT_SHARED_OLAP_REPORTS"));
    }
}
