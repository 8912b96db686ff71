/*
 * Upgrade step that reuses CAN_HAVE_ORDERS as the basic code and passes a one-element set holding
 * CAN_UNSEAL_BOTTLE to the inherited logic.
 */
package resto.db.upgrade.script.v4_5;

import java.util.Collections;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddCanUnsealBottlePermissionUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {

    public AddCanUnsealBottlePermissionUpgrade() {
        super("CAN_HAVE_ORDERS", Collections.singleton("CAN_UNSEAL_BOTTLE"));
    }
}
