/*
 * Configures the inherited permission upgrade with one basic key, CAN_ACCESS_MENU_ORDERS, paired
 * with a single-element set holding CAN_VIEW_QUICK_MENU.
 */
package resto.db.upgrade.script.v5_5;

import java.util.Collections;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddPermissionForQuickMenuUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {

    public AddPermissionForQuickMenuUpgrade() {
        super("CAN_ACCESS_MENU_ORDERS",
                Collections.singleton("CAN_VIEW_QUICK_MENU"));
    }

}
