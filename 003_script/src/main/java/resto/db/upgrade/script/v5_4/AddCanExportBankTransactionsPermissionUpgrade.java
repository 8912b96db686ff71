/*
 * Upgrade step that passes the basic code CAN_ACCESS_FINANCES and a one-element set holding
 * CAN_EXPORT_BANK_TRANSACTIONS to the inherited permission logic.
 */
package resto.db.upgrade.script.v5_4;

import java.util.Collections;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddCanExportBankTransactionsPermissionUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {

    public AddCanExportBankTransactionsPermissionUpgrade() {
        super("CAN_ACCESS_FINANCES", Collections.singleton("CAN_EXPORT_BANK_TRANSACTIONS"));
    }
}
