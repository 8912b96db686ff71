/*
 * Fills a date column on SessionRevenueEntry with the date of the UserActionEvent that its
 * closeEvent column points to, and makes the column NOT NULL. The annotations declare both tables
 * to the upgrade framework: UserActionEvent is read-only, with an index on id and date limited to
 * rows of dtype CSE, and SessionRevenueEntry is changed through a columns updater.
 */
package resto.db.upgrade.script.v9_3;

import resto.db.DBUtil;
import resto.db.TableIndex;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.updaters.ColumnsUpdater;

@AcceleratedUpgrade.Container({
        @AcceleratedUpgrade(
                table = "UserActionEvent",
                dateColumn = "date",
                columnsUpdater = false,
                readOnly = true,
                indexes = @TableIndex(
                        columnNames = {"id", "date"},
                        filteringCondition = "dtype = 'CSE'"
                )
        ),
        @AcceleratedUpgrade(
                table = "SessionRevenueEntry",
                dateColumn = "",
                columnsUpdater = true
        )
})
public class AddSessionRevenueEntryDateColumnUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        String dateType = DBUtil.getDateTimeTypeName(getConnection());

        // Only rows whose date is still null are filled, using a subquery that matches the event
        // id to closeEvent among CSE events.
        new ColumnsUpdater(this).updateTable("SessionRevenueEntry")
                .column("date").makeNotNull()
                .setType(dateType)
                .fillWith("(SELECT date FROM UserActionEvent uae WHERE uae.dtype = 'CSE' AND uae.id = closeEvent)")
                .whereColumnIsNull()
                .run();
    }
}
