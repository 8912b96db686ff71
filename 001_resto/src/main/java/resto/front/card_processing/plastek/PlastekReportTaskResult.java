package resto.front.card_processing.plastek;

import resto.db.DataClass;
import resto.front.card_processing.ChequePrintHelper;

/** A report the Plastek host made for a period (host dates); printed on a cheque. */
@DataClass
public abstract class PlastekReportTaskResult {
    private String startDate;
    private String endDate;

    protected PlastekReportTaskResult() {
    }

    protected PlastekReportTaskResult(String startDate, String endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /** The period; subclasses print their report after it. */
    public void printBody(ChequePrintHelper helper) {
        helper.println(helper.alignWidth("С:", PlastekDriver.convertHostDate(startDate), helper.getFont2Width()));
        helper.println(helper.alignWidth("ПО:", PlastekDriver.convertHostDate(endDate), helper.getFont2Width()));
        helper.println();
    }
}
