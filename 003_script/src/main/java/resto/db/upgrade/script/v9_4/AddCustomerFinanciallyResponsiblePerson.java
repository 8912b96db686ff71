/*
 * Adds a nullable counteragentInfo_financiallyResponsiblePerson column to Customer when that table
 * exists, typed by the one-argument DBUtil.getCharTypeName.
 */
package resto.db.upgrade.script.v9_4;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddCustomerFinanciallyResponsiblePerson extends UpgradeScript {
    @Override
    public void runUpgradeScript() {
        if (DBUtil.tableExists(getConnection(), "Customer")) {
            DBUtil.createOrAlterColumn(getConnection(), "Customer", "counteragentInfo_financiallyResponsiblePerson",
                    DBUtil.getCharTypeName(getConnection()), true);
        }
    }
}
