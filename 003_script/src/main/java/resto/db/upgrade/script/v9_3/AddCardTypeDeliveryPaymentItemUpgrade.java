/*
 * Adds a nullable cardType column to the DeliveryPaymentItem table, using the connection's
 * character type of length 255, and leaves databases without that table unchanged.
 */
package resto.db.upgrade.script.v9_3;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Добавление колонки cardType для DeliveryPaymentItem
 */
public class AddCardTypeDeliveryPaymentItemUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        String char255Type = DBUtil.getCharTypeName(getConnection(), 255);

        if (DBUtil.tableExists(getConnection(), "DeliveryPaymentItem")) {
            DBUtil.createOrAlterColumn(getConnection(), "DeliveryPaymentItem", "cardType", char255Type, true);
        }
    }
}
