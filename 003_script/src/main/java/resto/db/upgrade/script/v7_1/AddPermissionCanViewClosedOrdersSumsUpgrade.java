/*
 * Passes the base class CAN_VIEW_CLOSED_ORDERS as the basic permission and an immutable
 * one-element set containing CAN_VIEW_CLOSED_ORDERS_SUMS as the permissions paired with it.
 */
package resto.db.upgrade.script.v7_1;

import java.util.Collections;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddPermissionCanViewClosedOrdersSumsUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {

    public AddPermissionCanViewClosedOrdersSumsUpgrade() {
        super("CAN_VIEW_CLOSED_ORDERS", Collections.singleton("CAN_VIEW_CLOSED_ORDERS_SUMS"));
    }
}
