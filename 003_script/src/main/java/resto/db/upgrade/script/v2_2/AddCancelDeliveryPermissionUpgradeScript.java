/*
 * Declares no members; all behaviour comes from the inherited NotUpdatingPermissionUpgradeScript.
 */
package resto.db.upgrade.script.v2_2;

import resto.db.upgrade.script.NotUpdatingPermissionUpgradeScript;

public class AddCancelDeliveryPermissionUpgradeScript extends NotUpdatingPermissionUpgradeScript {}
