/*
 * Upgrade step that passes the basic code CAN_ACCESS_ADMINISTRATION and a one-element set holding
 * CAN_EDIT_ANNOUNCEMENTS to the inherited permission logic.
 */
package resto.db.upgrade.script.v4_0;

import java.util.Collections;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddCanEditAnnouncementsPermissionUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {

    public AddCanEditAnnouncementsPermissionUpgrade() {
        super("CAN_ACCESS_ADMINISTRATION", Collections.singleton("CAN_EDIT_ANNOUNCEMENTS"));
    }
}
