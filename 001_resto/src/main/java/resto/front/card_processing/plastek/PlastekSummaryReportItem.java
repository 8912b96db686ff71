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
