/*
 * Configures the inherited permission-adding upgrade with CAN_VIEW_CLOSED_ORDERS as its first
 * argument and a one-element list holding CAN_VIEW_CLOSED_ORDERS_GUEST_INFO as its second.
 */
package resto.db.upgrade.script.v9_0;

import com.google.common.collect.Lists;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddCanViewClosedOrdersGuestInfoPermissionUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {
    public AddCanViewClosedOrdersGuestInfoPermissionUpgrade() {
        super("CAN_VIEW_CLOSED_ORDERS", Lists.newArrayList("CAN_VIEW_CLOSED_ORDERS_GUEST_INFO"));
    }
}
