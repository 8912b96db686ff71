/*
 * Moves each payment event's coupon series and number from two plain columns into one XML text
 * column, couponInfos, then drops the plain columns. runUpgradeScript checks that the table and
 * both old columns exist, makes couponInfos a not-null text column with null rows filled by an
 * empty <r></r> element, and has a month splitter call processBatch once per date range. The class
 * is both the upgrade script and the batch processor, so the splitter drives its own processBatch
 * before the old columns are dropped.
 */
package resto.db.upgrade.script.v9_2;

import java.time.LocalDate;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.TableIndex;
import resto.db.splitters.PeriodBatchProcessor;
import resto.db.splitters.QuerySplitterByMonths;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.updaters.ColumnsUpdater;

/**
 * Добавление XML-колонки couponInfos в таблицу OrderPaymentEvent
 * и переливание в неё данных из колонок couponInfoSeries и couponInfoNumber.
 */
@AcceleratedUpgrade.Container({
        @AcceleratedUpgrade(
                table = "OrderPaymentEvent",
                dateColumn = "date",
                columnsUpdater = false,
                indexes = {
                        @TableIndex(columnNames = "date")
                }
        ),
        @AcceleratedUpgrade(
                table = "OrderPaymentEvent",
                dateColumn = "date",
                columnsUpdater = true
        )
})
public class AddOrderPaymentEventCouponInfos extends UpgradeScript implements PeriodBatchProcessor {
    @Override
    public void runUpgradeScript() throws Exception {
        // Both old columns are required, not just the table: once they are dropped, a rerun
        // returns early instead of copying again.
        final boolean paymentEventsExists =
            DBUtil.tableExists(getConnection(), "OrderPaymentEvent") &&
            DBUtil.columnExists(getConnection(), "OrderPaymentEvent", "couponInfoSeries") &&
            DBUtil.columnExists(getConnection(), "OrderPaymentEvent", "couponInfoNumber");

        if (!paymentEventsExists) {
            // Нет таблицы или старых колонок — переливать нечего.
            return;
        }

        //Подготавливаем места под серию и номер купона в XML-колонке couponInfos
        new ColumnsUpdater(this)
                .updateTable("OrderPaymentEvent")
                .column("couponInfos").makeNotNull()
                .setType(DBUtil.getTextTypeName(getConnection()))
                .fillWith("'<r></r>'")
                .whereColumnIsNull()
                .run();

        //Собственно, переливание серий и номеров купонов в XML-колонку couponInfos.
        new QuerySplitterByMonths("OrderPaymentEvent", "date", this).splitAndProcess(getConnection(), this);

        //Убираем старые колонки за ненадобностью.
        DBUtil.dropColumnIfExists(getConnection(), "OrderPaymentEvent", "couponInfoSeries");
        DBUtil.dropColumnIfExists(getConnection(), "OrderPaymentEvent", "couponInfoNumber");
    }

    @Override
    public void processBatch(@NotNull LocalDate dateFromInclusive, @NotNull LocalDate dateToExclusive) {
        // Series A and number 123 become <r><k>A</k><v><i>123</i></v></r>; rows missing either
        // value keep the <r></r> default. The range is half-open, so a row dated exactly on a
        // boundary falls in only one of two adjacent ranges.
        new QueryBuilder("UPDATE OrderPaymentEvent                         \n"+
                         "   SET couponInfos = concat('<r><k>'             \n"+
                         "                          , couponInfoSeries     \n"+
                         "                          , '</k><v><i>'         \n"+
                         "                          , couponInfoNumber     \n"+
                         "                          , '</i></v></r>')      \n"+
                         " WHERE ? <= date AND date < ?                    \n"+
                         "   AND couponInfoSeries IS NOT NULL              \n"+
                         "   AND couponInfoNumber IS NOT NULL              \n"+
                         ";                                                \n", dateFromInclusive, dateToExclusive)
        .executeUpdate(getConnection());
    }

    // Returns a fixed identifier equal to the simple class name, so renaming the class does not
    // change it.
    @Override @NotNull
    public String getId() {
        return "AddOrderPaymentEventCouponInfos";
    }
}
