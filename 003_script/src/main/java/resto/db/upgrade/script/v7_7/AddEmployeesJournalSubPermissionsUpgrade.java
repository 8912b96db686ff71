/*
 * Configures the base class with basic permission CAN_VIEW_EMPLOYEES_JOURNAL and a mutable
 * two-item list: CAN_ACCESS_SCHEDULES and CAN_ACCESS_ATTENDANCES.
 */
package resto.db.upgrade.script.v7_7;

import com.google.common.collect.Lists;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddEmployeesJournalSubPermissionsUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {

    public AddEmployeesJournalSubPermissionsUpgrade() {
        super("CAN_VIEW_EMPLOYEES_JOURNAL", Lists.newArrayList("CAN_ACCESS_SCHEDULES", "CAN_ACCESS_ATTENDANCES"));
    }
}
