/*
 * Prints the operations report of a Plastek report task onto a cheque. After the base header and a
 * title it writes one block per operation, then a closing count.
 */
package resto.front.card_processing.plastek;

import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;
import resto.front.card_processing.ChequePrintHelper;

@DataClass
public class PlastekOperationsReportResult extends PlastekReportTaskResult {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<PlastekOperationsReportItem> report;

    @SuppressWarnings("unused")
    protected PlastekOperationsReportResult() {
    }

    @org.jetbrains.annotations.NotNull
    public List<PlastekOperationsReportItem> getReport() {
        return report;
    }

    @Override
    public void printBody(ChequePrintHelper helper) {
        super.printBody(helper);
        helper.printTitle("ПОДАРОЧНАЯ КАРТА");
        helper.println();

        for (PlastekOperationsReportItem item : report) {
            helper.println(helper.alignWidth(
                    PlastekDriver.convertHostDate(item.getOperationTime()),
                    PlastekDriver.getOperationName(item.getOperationType()),
                    helper.getFont2Width()));
            // Unlike the per-card report, each block gives the card number and transaction id
            // instead of location, terminal and login.
            helper.println(item.getCardNumber() + " " + item.getTransactionId());

            // The sum is printed only for types isOperationSum accepts, while the balance is
            // always printed.
            if (PlastekDriver.isOperationSum(item.getOperationType())) {
                helper.println("СУММА:  " + ChequePrintHelper.formatSum(item.getSum()));
            }
            helper.println("БАЛАНС: " + ChequePrintHelper.formatSum(item.getBalance()));
            helper.println();
        }
        // The total is report.size(), so an empty report prints only the headers and a count of 0.
        helper.println("<f1>ИТОГО ОПЕРАЦИЙ: " + report.size() + "<f2>");
    }

}
