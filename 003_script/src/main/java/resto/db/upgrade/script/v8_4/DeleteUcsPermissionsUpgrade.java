/*
 * Passes four codes, for an import, an export and the setup of each, to the
 * RemovePermissionsUpgradeScript constructor.
 */
package resto.db.upgrade.script.v8_4;

import resto.db.upgrade.script.RemovePermissionsUpgradeScript;

public class DeleteUcsPermissionsUpgrade extends RemovePermissionsUpgradeScript {

    public DeleteUcsPermissionsUpgrade() {
        super("CAN_IMPORT_FROM_R_KEEPER",
              "CAN_SETUP_IMPORT_FROM_R_KEEPER",
              "CAN_EXPORT_TO_STORE_HOUSE",
              "CAN_SETUP_EXPORT_TO_STORE_HOUSE");
    }
}
