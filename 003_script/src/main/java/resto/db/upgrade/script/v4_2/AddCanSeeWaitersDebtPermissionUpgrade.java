/*
 * Upgrade step that passes the basic code CAN_VIEW_PERSONAL_SALARY_DATA and a one-element set
 * holding CAN_SEE_WAITERS_DEBT to the inherited permission logic.
 */
package resto.db.upgrade.script.v4_2;

import java.util.Collections;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddCanSeeWaitersDebtPermissionUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {

    public AddCanSeeWaitersDebtPermissionUpgrade() {
        super("CAN_VIEW_PERSONAL_SALARY_DATA", Collections.singleton("CAN_SEE_WAITERS_DEBT"));
    }
}
