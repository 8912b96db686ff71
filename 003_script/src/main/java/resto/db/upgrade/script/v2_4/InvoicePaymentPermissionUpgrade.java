/*
 * Passes CAN_ACCESS_FINANCES as the basic permission and CAN_ACCESS_INVOICE_PAYMENT as the only
 * added code to the inherited upgrade.
 */
package resto.db.upgrade.script.v2_4;

import java.util.Collections;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class InvoicePaymentPermissionUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {
    public InvoicePaymentPermissionUpgrade() {
        super("CAN_ACCESS_FINANCES", Collections.singleton("CAN_ACCESS_INVOICE_PAYMENT"));
    }

}
