package resto.front.card_processing.plastek;

import java.math.BigDecimal;

import resto.db.DataClass;

/** The count and total of one operation type in the host's summary report. */
@DataClass
public class PlastekSummaryReportItem {
    private int operationType;
    private int count;
    private BigDecimal sum;

    protected PlastekSummaryReportItem() {
    }

    public PlastekSummaryReportItem(int operationType, int count, BigDecimal sum) {
        this.operationType = operationType;
        this.count = count;
        this.sum = sum;
    }

    public int getOperationType() {
        return operationType;
    }

    public int getCount() {
        return count;
    }

    public BigDecimal getSum() {
        return sum;
    }
}
