/*
 * Upgrade step that gives the inherited permission logic the basic code CAN_HAVE_ORDERS and a
 * one-element set holding CAN_CHANGE_GUEST_COUNT.
 */
package resto.db.upgrade.script.v3_8;

import java.util.Collections;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddCanChangeGuestCountPermissionUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {

    public AddCanChangeGuestCountPermissionUpgrade() {
        super("CAN_HAVE_ORDERS", Collections.singleton("CAN_CHANGE_GUEST_COUNT"));
    }
}
