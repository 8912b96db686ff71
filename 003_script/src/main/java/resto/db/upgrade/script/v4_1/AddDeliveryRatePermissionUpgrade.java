/*
 * Upgrade step that passes the basic code D_MD and a one-element set holding D_RATE to the
 * inherited permission logic.
 */
package resto.db.upgrade.script.v4_1;

import java.util.Collections;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddDeliveryRatePermissionUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {

    public AddDeliveryRatePermissionUpgrade() {
        super("D_MD", Collections.singleton("D_RATE"));
    }
}
