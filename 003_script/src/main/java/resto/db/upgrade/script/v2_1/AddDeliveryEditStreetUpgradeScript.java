/*
 * Declares no members; all behaviour comes from the inherited NotUpdatingPermissionUpgradeScript.
 */
package resto.db.upgrade.script.v2_1;

import resto.db.upgrade.script.NotUpdatingPermissionUpgradeScript;

public class AddDeliveryEditStreetUpgradeScript extends NotUpdatingPermissionUpgradeScript {}
