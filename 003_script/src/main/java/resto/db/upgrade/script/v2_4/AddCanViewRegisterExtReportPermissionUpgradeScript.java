/*
 * Declares no members; all behaviour comes from the inherited NotUpdatingPermissionUpgradeScript.
 */
package resto.db.upgrade.script.v2_4;

import resto.db.upgrade.script.NotUpdatingPermissionUpgradeScript;

public class AddCanViewRegisterExtReportPermissionUpgradeScript extends NotUpdatingPermissionUpgradeScript {}
