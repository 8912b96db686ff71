/*
 * Passes CAN_EDIT_TIMETABLE as the basic permission and CAN_VIEW_PERSONAL_SALARY_DATA as the only
 * added code to the inherited upgrade, with no logic of its own.
 */
package resto.db.upgrade.script.v2_5;

import java.util.Collections;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddCanViewPersonalSalaryDataPermissionUpgradeScript extends AddPermissionsByBasicPermissionUpgradeScript {
    public AddCanViewPersonalSalaryDataPermissionUpgradeScript() {
        super("CAN_EDIT_TIMETABLE", Collections.singleton("CAN_VIEW_PERSONAL_SALARY_DATA"));
    }
}
