/*
 * Upgrade step that holds no logic of its own. It passes CAN_ACCESS_SALES as the basic permission
 * code, plus a list of eight permission codes, to the inherited superclass.
 */
package resto.db.upgrade.script.v1_4;

import com.google.common.collect.Lists;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class PermissionEventLogUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {
    public PermissionEventLogUpgrade() {
        // The codes go to the superclass in the order written, and this list keeps any duplicates.
        super("CAN_ACCESS_SALES", Lists.newArrayList(
                "CAN_ACCESS_TO_CASH_OPERATIONS",
                "CAN_ACCESS_TO_PAY_IN_OUT",
                "CAN_ACCESS_TO_PAYMENT_TYPES",
                "CAN_VIEW_DELETIONS_REASONS",
                "CAN_VIEW_LIVE_VIDEO",
                "CAN_VIEW_TRANSACTIONS_JOURNAL",
                "CAN_LAUNCH_FRONT_OFFICE",
                "CAN_LAUNCH_IIKO_DJ"
        ));
    }

}
