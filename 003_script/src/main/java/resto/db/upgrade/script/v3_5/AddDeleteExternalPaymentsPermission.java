/*
 * Upgrade step that reuses CAN_APPROVE_DELIVERY as the basic code and passes a one-element set
 * holding CAN_DELETE_EXTERNAL_PAYMENTS to the inherited permission logic.
 */
package resto.db.upgrade.script.v3_5;

import java.util.Collections;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddDeleteExternalPaymentsPermission extends AddPermissionsByBasicPermissionUpgradeScript {

    public AddDeleteExternalPaymentsPermission() {
        super("CAN_APPROVE_DELIVERY", Collections.singleton("CAN_DELETE_EXTERNAL_PAYMENTS"));
    }
}
