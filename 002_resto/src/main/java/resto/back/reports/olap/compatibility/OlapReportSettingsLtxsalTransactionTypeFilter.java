/*
 * Removes LOCAL_TAX_SALES transaction-type values from Olap "Проводки" report filters when
 * settings are downgraded to the older model.
 */
package resto.back.reports.olap.compatibility;

import resto.back.accounting.TransactionType;

public class OlapReportSettingsLtxsalTransactionTypeFilter extends OlapReportSettingsNewTransactionTypeAdapter {

    protected OlapReportSettingsLtxsalTransactionTypeFilter() {
        super("OlapReportSettingsLtxsalTransactionTypeFilter", TransactionType.LOCAL_TAX_SALES);
    }
}
