/*
 * Upgrade step that passes the basic code CAN_ACCESS_PRODUCTIONORDER_CREATE and a one-element set
 * holding CAN_EDIT_PROCESSED_PRODUCTIONORDER to the inherited permission logic.
 */
package resto.db.upgrade.script.v5_0;

import java.util.Collections;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddCanEditProcessedProductionOrderUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {

    public AddCanEditProcessedProductionOrderUpgrade() {
        super("CAN_ACCESS_PRODUCTIONORDER_CREATE",
                Collections.singleton("CAN_EDIT_PROCESSED_PRODUCTIONORDER"));
    }
}
