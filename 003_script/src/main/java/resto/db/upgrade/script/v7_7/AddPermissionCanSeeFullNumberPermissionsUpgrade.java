/*
 * Configures the base class with basic permission CAN_CHANGE_OPERATOR and a one-item mutable list
 * containing CAN_SEE_FULL_NUMBER.
 */
package resto.db.upgrade.script.v7_7;

import com.google.common.collect.Lists;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddPermissionCanSeeFullNumberPermissionsUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {

    public AddPermissionCanSeeFullNumberPermissionsUpgrade() {
        super("CAN_CHANGE_OPERATOR", Lists.newArrayList("CAN_SEE_FULL_NUMBER"));
    }
}
