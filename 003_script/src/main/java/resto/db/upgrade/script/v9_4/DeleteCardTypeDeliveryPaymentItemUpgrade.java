/*
 * Drops the cardType column from DeliveryPaymentItem. A missing table is checked here and a
 * missing column is left to dropColumnIfExists, so either absence leaves the database unchanged.
 */
package resto.db.upgrade.script.v9_4;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Удаление колонки cardType у DeliveryPaymentItem, если она есть
 */
public class DeleteCardTypeDeliveryPaymentItemUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (DBUtil.tableExists(getConnection(), "DeliveryPaymentItem")) {
            DBUtil.dropColumnIfExists(getConnection(), "DeliveryPaymentItem", "cardType");
        }
    }
}
