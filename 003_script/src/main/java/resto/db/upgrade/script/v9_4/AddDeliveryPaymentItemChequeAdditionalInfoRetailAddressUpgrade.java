/*
 * Adds a nullable chequeAdditionalInfo_retailAddress column, using a character type of length 256,
 * to DeliveryPaymentItem. Databases without that table are left unchanged.
 */
package resto.db.upgrade.script.v9_4;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddDeliveryPaymentItemChequeAdditionalInfoRetailAddressUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        String varcharType = DBUtil.getCharTypeName(getConnection(), 256);

        if (DBUtil.tableExists(getConnection(), "DeliveryPaymentItem")) {
            DBUtil.createOrAlterColumn(getConnection(), "DeliveryPaymentItem", "chequeAdditionalInfo_retailAddress",
                    varcharType, true);
        }
    }
}
