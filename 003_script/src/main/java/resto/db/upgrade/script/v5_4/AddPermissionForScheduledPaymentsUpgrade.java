/*
 * Upgrade step that passes the basic code CAN_ACCESS_FINANCES and five scheduled-payment request,
 * payment and chart codes, given as a list, to the inherited permission logic.
 */
package resto.db.upgrade.script.v5_4;

import java.util.Arrays;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddPermissionForScheduledPaymentsUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {

    public AddPermissionForScheduledPaymentsUpgrade() {
        super("CAN_ACCESS_FINANCES", Arrays.asList("CAN_EDIT_SCHEDULED_PAYMENTS_REQUEST", "CAN_VIEW_SCHEDULED_PAYMENTS_REQUEST",
                "CAN_EDIT_SCHEDULED_PAYMENTS", "CAN_VIEW_SCHEDULED_PAYMENTS", "CAN_VIEW_SCHEDULED_PAYMENTS_CHART"));
    }
}
