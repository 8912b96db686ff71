/*
 * Holds one row of a card's history as the Plastek host reports it; only getters exist, so rows
 * are filled by loading and then read.
 */
package resto.front.card_processing.plastek;

import java.math.BigDecimal;

import resto.db.DataClass;

/** One operation of a card in the host's card report. */
@DataClass
public class PlastekCardReportItem {
    /**
     * Kept in host text form; PlastekDriver.convertHostDate turns it into cheque form.
     */
    private String operationTime;
    /**
     * Host operation code; PlastekDriver.getOperationName names codes 1 to 5 and isOperationSum
     * says whether the sum is printed.
     */
    private int operationType;
    private String locationName;
    private String terminalId;
    private String login;
    private int transactionId;
    private BigDecimal sum;
    private BigDecimal balance;

    /**
     * For the data layer, which fills the fields.
     */
    protected PlastekCardReportItem() {
    }

    /** Host date. */
    public String getOperationTime() {
        return operationTime;
    }

    public int getOperationType() {
        return operationType;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getLogin() {
        return login;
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
