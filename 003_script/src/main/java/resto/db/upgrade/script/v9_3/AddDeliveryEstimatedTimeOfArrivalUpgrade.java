/*
 * Adds a nullable estimatedTimeOfArrival column of the connection's date-time type to each of the
 * tables AbstractDeliveryOrder and Delivery.
 */
package resto.db.upgrade.script.v9_3;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddDeliveryEstimatedTimeOfArrivalUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        String[] tableNames = {"AbstractDeliveryOrder", "Delivery"};
        for (String tableName : tableNames) {
            // The existence check runs per table, so a database holding only one of the two tables
            // still gets that one altered.
            if (DBUtil.tableExists(getConnection(), tableName)) {
                DBUtil.createOrAlterColumn(
                        getConnection(),
                        tableName,
                        "estimatedTimeOfArrival",
                        DBUtil.getDateTimeTypeName(getConnection()),
                        true
                );
            }
        }
    }
}
