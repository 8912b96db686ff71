/*
 * Configures the inherited permission-adding upgrade with CAN_OPEN_CAFE_SESSION as its first
 * argument and a one-element list holding CAN_CHANGE_WEIGHT.
 */
package resto.db.upgrade.script.v9_0;

import com.google.common.collect.Lists;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddCanChangeWeightPermissionUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {
    public AddCanChangeWeightPermissionUpgrade() {
        super("CAN_OPEN_CAFE_SESSION", Lists.newArrayList("CAN_CHANGE_WEIGHT"));
    }
}
