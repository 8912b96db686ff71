/*
 * Configures the base class with basic permission CAN_STORN_CLOSED_ORDERS and a one-element set
 * holding CAN_STORN_CLOSED_ORDERS_WITH_WRITEOFF, the only code paired with it.
 */
package resto.db.upgrade.script.v7_2;

import java.util.Collections;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddPermissionCanStornClosedOrderWithoutWriteoffUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {

    public AddPermissionCanStornClosedOrderWithoutWriteoffUpgrade() {
        super("CAN_STORN_CLOSED_ORDERS", Collections.singleton("CAN_STORN_CLOSED_ORDERS_WITH_WRITEOFF"));
    }
}
