/*
 * Upgrade step that passes the basic code CAN_INCREASE_AND_DISCOUNT_BY_GUEST_CARD and a
 * one-element set holding CAN_INCREASE_AND_DISCOUNT_BY_CARD_NUMBER to the inherited permission
 * logic.
 */
package resto.db.upgrade.script.v4_4;

import java.util.Collections;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddCanIncreaseAndDiscountByCardNumberPermissionUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {

    public AddCanIncreaseAndDiscountByCardNumberPermissionUpgrade() {
        super("CAN_INCREASE_AND_DISCOUNT_BY_GUEST_CARD",
                Collections.singleton("CAN_INCREASE_AND_DISCOUNT_BY_CARD_NUMBER"));
    }
}
