/*
 * Upgrade step that hands the inherited permission logic the basic code CAN_APPROVE_DELIVERY and a
 * one-element set holding CAN_CONFIRM_DELIVERY.
 */
package resto.db.upgrade.script.v3_4;

import java.util.Collections;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddConfirmDeliveryPermission extends AddPermissionsByBasicPermissionUpgradeScript {

    public AddConfirmDeliveryPermission() {
        super("CAN_APPROVE_DELIVERY", Collections.singleton("CAN_CONFIRM_DELIVERY"));
    }
}
