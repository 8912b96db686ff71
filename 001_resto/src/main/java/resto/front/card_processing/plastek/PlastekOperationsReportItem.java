/*
 * Holds one row of the host's operations report, like a card report row but with the card number
 * in place of location, terminal and login.
 */
package resto.front.card_processing.plastek;

import java.math.BigDecimal;

import resto.db.DataClass;

/** One operation of the host's operations report. */
@DataClass
public class PlastekOperationsReportItem {
    private String operationTime;
    /**
     * Host operation code, read through PlastekDriver.getOperationName and isOperationSum.
     */
    private int operationType;
    private String cardNumber;
    private int transactionId;
    private BigDecimal sum;
    private BigDecimal balance;

    protected PlastekOperationsReportItem() {
    }

    /** Host date. */
    public String getOperationTime() {
        return operationTime;
    }

    public int getOperationType() {
        return operationType;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public BigDecimal getSum() {
        return sum;
    }

    public BigDecimal getBalance() {
        return balance;
    }
}
