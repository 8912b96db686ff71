/*
 * Upgrade step that passes the basic code CAN_ACCESS_INVOICE_CREATE and a one-element set holding
 * CAN_CREATE_INVOICE_FROM_EGAIS_WITHOUT_PRODUCER to the inherited permission logic.
 */
package resto.db.upgrade.script.v4_3;

import java.util.Collections;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddCreateInvoiceFromEgaisWithoutProducerPermissionUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {

    public AddCreateInvoiceFromEgaisWithoutProducerPermissionUpgrade() {
        super("CAN_ACCESS_INVOICE_CREATE", Collections.singleton("CAN_CREATE_INVOICE_FROM_EGAIS_WITHOUT_PRODUCER"));
    }
}
