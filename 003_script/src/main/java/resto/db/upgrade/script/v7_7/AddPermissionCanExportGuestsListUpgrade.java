/*
 * Configures the base class with basic permission CAN_ACCESS_GUEST and a one-item mutable list
 * holding CAN_EXPORT_GUESTS_LIST.
 */
package resto.db.upgrade.script.v7_7;

import com.google.common.collect.Lists;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddPermissionCanExportGuestsListUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {

    public AddPermissionCanExportGuestsListUpgrade() {
        super("CAN_ACCESS_GUEST", Lists.newArrayList("CAN_EXPORT_GUESTS_LIST"));
    }
}
