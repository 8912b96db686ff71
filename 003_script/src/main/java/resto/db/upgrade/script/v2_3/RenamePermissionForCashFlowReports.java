/*
 * Passes the codes CAN_VIEW_CACH_FLOW_REPORT and CAN_VIEW_CASH_FLOW_REPORT, in that order, to the
 * inherited rename upgrade.
 */
package resto.db.upgrade.script.v2_3;

import resto.db.upgrade.script.RenamePermissionsUpgradeScript;

public class RenamePermissionForCashFlowReports extends RenamePermissionsUpgradeScript{
    protected RenamePermissionForCashFlowReports() {
        super("CAN_VIEW_CACH_FLOW_REPORT", "CAN_VIEW_CASH_FLOW_REPORT");
    }
}
