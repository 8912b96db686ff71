/*
 * Gives the inherited permission upgrade one basic key, CAN_ACCESS_FINANCES, and a fixed-size
 * two-element list holding the edit key first and then the view key for scheduled incomings.
 */
package resto.db.upgrade.script.v5_5;

import java.util.Arrays;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddPermissionForScheduledIncomingsUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {

    public AddPermissionForScheduledIncomingsUpgrade() {
        super("CAN_ACCESS_FINANCES",
                Arrays.asList("CAN_EDIT_SCHEDULED_INCOMINGS",
                        "CAN_VIEW_SCHEDULED_INCOMINGS"));
    }
}
