/*
 * Passes CAN_AUTH_PAYMENT and a one-element set holding CAN_FISCALIZE_ORDER_BEFORE_PAYMENT to the
 * inherited permission-adding upgrade, and overrides getId with a fixed string equal to the
 * class's simple name.
 */
package resto.db.upgrade.script.v9_2;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddPermissionCanFiscalizeOrderBeforePaymentUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {
    public AddPermissionCanFiscalizeOrderBeforePaymentUpgrade() {
        super("CAN_AUTH_PAYMENT", Collections.singleton("CAN_FISCALIZE_ORDER_BEFORE_PAYMENT"));
    }

    @Override
    public @NotNull String getId() {
        return "AddPermissionCanFiscalizeOrderBeforePaymentUpgrade";
    }
}
