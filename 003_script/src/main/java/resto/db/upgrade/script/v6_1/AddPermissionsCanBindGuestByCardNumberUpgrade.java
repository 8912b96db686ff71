/*
 * Gives the inherited permission upgrade the guest-card increase-and-discount key as its basic key
 * and a single-element set holding CAN_BIND_GUEST_BY_CARD_NUMBER.
 */
package resto.db.upgrade.script.v6_1;

import java.util.Collections;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddPermissionsCanBindGuestByCardNumberUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {

    public AddPermissionsCanBindGuestByCardNumberUpgrade() {
        super("CAN_INCREASE_AND_DISCOUNT_BY_GUEST_CARD",
                Collections.singleton("CAN_BIND_GUEST_BY_CARD_NUMBER"));
    }
}
