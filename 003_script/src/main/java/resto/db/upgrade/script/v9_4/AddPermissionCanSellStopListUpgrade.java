/*
 * Hands the base permission script CAN_EDIT_MENU as the basic permission and CAN_SELL_STOP_LIST as
 * the only permission to add.
 */
package resto.db.upgrade.script.v9_4;

import java.util.Collections;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddPermissionCanSellStopListUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {
    public AddPermissionCanSellStopListUpgrade() {
        super("CAN_EDIT_MENU", Collections.singleton("CAN_SELL_STOP_LIST"));
    }
}
