/*
 * Removes INCOMING_RETURNED_INVOICE_RETURN_GOOD values from Olap "Проводки" report filters when
 * settings are downgraded to the older model.
 */
package resto.back.reports.olap.compatibility;

import resto.back.accounting.TransactionType;

public class OlapReportSettingsIrinvgTransactionTypeFilter extends OlapReportSettingsNewTransactionTypeAdapter {

    protected OlapReportSettingsIrinvgTransactionTypeFilter() {
        super("OlapReportSettingsIrinvgTransactionTypeFilter", TransactionType.INCOMING_RETURNED_INVOICE_RETURN_GOOD);
    }
}
