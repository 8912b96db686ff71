/*
 * Prints the per-card operation report of a Plastek report task onto a cheque. printBody lets the
 * base class print its header first, then writes one block per report item and closes with the
 * number of operations.
 */
package resto.front.card_processing.plastek;

import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;
import resto.front.card_processing.ChequePrintHelper;

@DataClass
public class PlastekCardReportResult extends PlastekReportTaskResult {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<PlastekCardReportItem> report;

    @SuppressWarnings("unused")
    protected PlastekCardReportResult() {
    }

    @org.jetbrains.annotations.NotNull
    public List<PlastekCardReportItem> getReport() {
        return report;
    }

    @Override
    public void printBody(ChequePrintHelper helper) {
        super.printBody(helper);

        // Each block shows the date and operation name aligned across the font-2 line width, then
        // the location, then terminal, login and transaction id separated by spaces.
        for (PlastekCardReportItem item : report) {
            helper.println(helper.alignWidth(
                    PlastekDriver.convertHostDate(item.getOperationTime()),
                    PlastekDriver.getOperationName(item.getOperationType()),
                    helper.getFont2Width()));
            helper.println(item.getLocationName());
            helper.println(item.getTerminalId() + " " + item.getLogin() + " " + item.getTransactionId());

            // The sum line appears only for types isOperationSum accepts, while the balance is
            // always printed.
            if (PlastekDriver.isOperationSum(item.getOperationType())) {
                helper.println("СУММА:  " + ChequePrintHelper.formatSum(item.getSum()));
            }
            helper.println("БАЛАНС: " + ChequePrintHelper.formatSum(item.getBalance()));
            helper.println();
        }
        // The total is report.size(), so an empty report prints only the header and a count of 0.
        helper.println("<f1>ИТОГО ОПЕРАЦИЙ: " + report.size() + "<f2>");
    }
}
