/*
 * Prints a Plastek summary report on a cheque. After the base header and title, each report item
 * gives an operation name with its count and, for sum-bearing types, its total. Unlike the
 * detailed reports, no overall count line is printed.
 */
package resto.front.card_processing.plastek;

import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;
import resto.front.card_processing.ChequePrintHelper;

@DataClass
public class PlastekSummaryReportResult extends PlastekReportTaskResult {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<PlastekSummaryReportItem> report;

    @SuppressWarnings("unused")
    protected PlastekSummaryReportResult() {
    }

    @org.jetbrains.annotations.NotNull
    public List<PlastekSummaryReportItem> getReport() {
        return report;
    }

    @Override
    public void printBody(ChequePrintHelper helper) {
        super.printBody(helper);
        helper.printTitle("ПОДАРОЧНАЯ КАРТА");
        helper.println();

        // Lines are wrapped in <f1>…<f2> and aligned to getFont1Width, not the font-2 width the
        // detailed reports use.
        for (PlastekSummaryReportItem item : report) {
            helper.println("<f1>" + helper.alignWidth(
                    PlastekDriver.getOperationName(item.getOperationType()),
                    Integer.toString(item.getCount()),
                    helper.getFont1Width()) + "<f2>");
            // A sum line is added only for types isOperationSum accepts, so types without a sum
            // show just their count.
            if (PlastekDriver.isOperationSum(item.getOperationType())) {
                helper.println("<f1>" + helper.alignWidth(
                        "СУММА",
                        ChequePrintHelper.formatSum(item.getSum()),
                        helper.getFont1Width()) + "<f2>");
            }
            helper.println();
        }
    }
}
