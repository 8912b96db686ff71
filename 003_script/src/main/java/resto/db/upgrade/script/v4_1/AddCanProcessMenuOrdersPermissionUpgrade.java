/*
 * Upgrade step that passes the basic code CAN_READ_MENU_ORDERS and a one-element set holding
 * CAN_PROCESS_MENU_ORDERS to the inherited permission logic.
 */
package resto.db.upgrade.script.v4_1;

import java.util.Collections;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddCanProcessMenuOrdersPermissionUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {

    public AddCanProcessMenuOrdersPermissionUpgrade() {
        super("CAN_READ_MENU_ORDERS", Collections.singleton("CAN_PROCESS_MENU_ORDERS"));
    }
}
