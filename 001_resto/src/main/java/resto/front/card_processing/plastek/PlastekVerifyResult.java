/*
 * Builds the reconciliation cheque that sets Plastek sums recorded on the cash register against
 * those reported by the host. It carries two sum sets, the register transactions and host
 * operation items that did not match, and the period handed to the base class by the constructor.
 * printBody prints the base header and then the register and host totals in pairs for activations,
 * pay-ins, pay-outs and voids. It then prints either a no-discrepancy title or the nonzero
 * category differences, and finally the unmatched entries from each side.
 */
package resto.front.card_processing.plastek;

import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.card_processing.CardTransactionType;
import resto.front.card_processing.ChequePrintHelper;

@DataClass
/* package */ class PlastekVerifyResult extends PlastekReportTaskResult {

    /**
     * Holds the totals from register transactions, and itemsSum holds the same categories from
     * host items. printBody reads both without a check, so both must be set.
     */
    private PlastekVerifySum transactionsSum;
    private PlastekVerifySum itemsSum;

    /**
     * Holds the register and host entries that found no match, and printBody lists each one
     * separately.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<PlastekCardTransaction> problemTransactions;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<PlastekOperationsReportItem> problemItems;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected PlastekVerifyResult() {
    }

    PlastekVerifyResult(String startDate, String endDate,
                        PlastekVerifySum transactionsSum,
                        PlastekVerifySum itemsSum,
                        @org.jetbrains.annotations.NotNull List<PlastekCardTransaction> problemTransactions,
                        @org.jetbrains.annotations.NotNull List<PlastekOperationsReportItem> problemItems) {
        super(startDate, endDate);
        this.transactionsSum = transactionsSum;
        this.itemsSum = itemsSum;
        this.problemTransactions = problemTransactions;
        this.problemItems = problemItems;
    }

    @Override
    public void printBody(ChequePrintHelper helper) {
        super.printBody(helper);
        helper.printTitle("КОНТРОЛЬНЫЕ СУММЫ");
        // Each category is printed as a register line followed by a host line so that the two
        // values can be compared directly.
        helper.println("СУММА АКТИВАЦИЙ ПО КАССЕ:  " + ChequePrintHelper.formatSum(transactionsSum.getActivationSum()));
        helper.println("СУММА АКТИВАЦИЙ ПО ХОСТУ:  " + ChequePrintHelper.formatSum(itemsSum.getActivationSum()));
        helper.println("СУММА ПОПОЛНЕНИЙ ПО КАССЕ: " + ChequePrintHelper.formatSum(transactionsSum.getPayInSum()));
        helper.println("СУММА ПОПОЛНЕНИЙ ПО ХОСТУ: " + ChequePrintHelper.formatSum(itemsSum.getPayInSum()));
        helper.println("СУММА ОПЛАТ ПО КАССЕ:      " + ChequePrintHelper.formatSum(transactionsSum.getPayOutSum()));
        helper.println("СУММА ОПЛАТ ПО ХОСТУ:      " + ChequePrintHelper.formatSum(itemsSum.getPayOutSum()));
        helper.println("СУММА ОТМЕН ПО КАССЕ:      " + ChequePrintHelper.formatSum(transactionsSum.getVoidSum()));
        helper.println("СУММА ОТМЕН ПО ХОСТУ:      " + ChequePrintHelper.formatSum(itemsSum.getVoidSum()));
        helper.println();

        // The branch depends only on the two problem lists, not on the sums. If entries fail to
        // match but their differences net to zero, the discrepancy title is printed with no
        // category lines under it.
        if (problemTransactions.isEmpty() && problemItems.isEmpty()) {
            helper.printTitle("РАСХОЖДЕНИЙ НЕТ");
        } else {
            // The difference comes from itemsSum.getDifference(transactionsSum), and a category is
            // printed only when its signum is nonzero. If only activations differ, for example,
            // just the activation line appears.
            PlastekVerifySum diff = itemsSum.getDifference(transactionsSum);
            helper.printTitle("ВЫЯВЛЕНЫ РАСХОЖДЕНИЯ");
            if (diff.getActivationSum().signum() != 0) {
                helper.println("ПО АКТИВАЦИЯМ:         " + ChequePrintHelper.formatSum(diff.getActivationSum()));
            }
            if (diff.getPayInSum().signum() != 0) {
                helper.println("ПО ПОПОЛНЕНИЯМ:        " + ChequePrintHelper.formatSum(diff.getPayInSum()));
            }
            if (diff.getPayOutSum().signum() != 0) {
                helper.println("ПО ОПЛАТАМ:            " + ChequePrintHelper.formatSum(diff.getPayOutSum()));
            }
            if (diff.getVoidSum().signum() != 0) {
                helper.println("ПО ОТМЕНАМ:            " + ChequePrintHelper.formatSum(diff.getVoidSum()));
            }
            helper.println();
        }

        // Register entries use their own date formatted with DATE_FORMAT and the friendly type
        // name, whereas host entries go through convertHostDate and getOperationName.
        if (!problemTransactions.isEmpty()) {
            helper.printTitle("РАСХОЖДЕНИЯ НА КАССЕ");
            for (PlastekCardTransaction tr : problemTransactions) {
                helper.println(helper.alignWidth(
                        PlastekDriver.DATE_FORMAT.format(tr.getDate()),
                        CardTransactionType.getFriendlyName(tr.getType()),
                        helper.getFont2Width()));
                // A transaction that never went through completed still shows the -1 set by its
                // constructor here.
                helper.println(tr.getPlastekCard().getNumber() + " " + tr.getPlastekTransactionId());

                // Register entries show a sum only for finance transaction types, and unlike host
                // entries they have no balance line.
                if (CardTransactionType.isFinanceTransaction(tr.getType())) {
                    helper.println("СУММА:  " + ChequePrintHelper.formatSum(tr.getSum()));
                }
                helper.println();
            }
        }

        if (!problemItems.isEmpty()) {
            helper.printTitle("РАСХОЖДЕНИЯ НА ХОСТЕ");
            for (PlastekOperationsReportItem item : problemItems) {
                helper.println(helper.alignWidth(
                        PlastekDriver.convertHostDate(item.getOperationTime()),
                        PlastekDriver.getOperationName(item.getOperationType()),
                        helper.getFont2Width()));
                helper.println(item.getCardNumber() + " " + item.getTransactionId());

                if (PlastekDriver.isOperationSum(item.getOperationType())) {
                    helper.println("СУММА:  " + ChequePrintHelper.formatSum(item.getSum()));
                }

                // Host entries always show the balance, whether or not the operation carries a
                // sum.
                helper.println("БАЛАНС: " + ChequePrintHelper.formatSum(item.getBalance()));
                helper.println();
            }
        }
    }
}
