/*
 * Alters three counteragentInfo_fullAddress columns of Customer with createOrAlterColumn, one call
 * per column, each getting a character type from getCharTypeName with its own length.
 */
package resto.db.upgrade.script.v9_4;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class ModifyCustomerAddressColumnsLengthUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // The widths are house 50, country 50 and street 100, and all columns stay nullable.
        if (!DBUtil.tableExists(getConnection(), "Customer")) {
            // The early return skips all three alters together, since every one of them targets
            // this single table.
            return;
        }
        DBUtil.createOrAlterColumn(
                getConnection(), "Customer",
                "counteragentInfo_fullAddress_house", DBUtil.getCharTypeName(getConnection(), 50), true);

        DBUtil.createOrAlterColumn(
                getConnection(), "Customer",
                "counteragentInfo_fullAddress_country", DBUtil.getCharTypeName(getConnection(), 50), true);

        DBUtil.createOrAlterColumn(
                getConnection(), "Customer",
                "counteragentInfo_fullAddress_street", DBUtil.getCharTypeName(getConnection(), 100), true);
    }
}
