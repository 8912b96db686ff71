/*
 * Adds a nullable taxCategory column of the connection's GUID type to ScheduledTaskEntity, and
 * does nothing when that table is absent.
 */
package resto.db.upgrade.script.v9_4;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddScheduledTaskEntityTaxCategoryUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (DBUtil.tableExists(getConnection(), "ScheduledTaskEntity")) {
            DBUtil.createOrAlterColumn(getConnection(), "ScheduledTaskEntity", "taxCategory", DBUtil.getGuidTypeName(getConnection()), true);
        }
    }
}
