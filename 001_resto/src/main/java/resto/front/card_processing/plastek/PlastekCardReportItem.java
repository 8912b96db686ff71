package resto.front.card_processing.plastek;

import java.math.BigDecimal;

import resto.db.DataClass;

/** One operation of a card in the host's card report. */
@DataClass
public class PlastekCardReportItem {
    private String operationTime;
    private int operationType;
    private String locationName;
    private String terminalId;
    private String login;
    private int transactionId;
    private BigDecimal sum;
    private BigDecimal balance;

    protected PlastekCardReportItem() {
    }

    public PlastekCardReportItem(String operationTime, int operationType, String locationName, String terminalId,
                                 String login, int transactionId, BigDecimal sum, BigDecimal balance) {
        this.operationTime = operationTime;
        this.operationType = operationType;
        this.locationName = locationName;
        this.terminalId = terminalId;
        this.login = login;
        this.transactionId = transactionId;
        this.sum = sum;
        this.balance = balance;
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
