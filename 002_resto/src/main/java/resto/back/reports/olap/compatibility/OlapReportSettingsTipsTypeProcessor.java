/*
 * Removes TIPS transaction-type values from Olap "Проводки" report filters when settings are
 * downgraded.
 */
package resto.back.reports.olap.compatibility;

import resto.back.accounting.TransactionType;

public class OlapReportSettingsTipsTypeProcessor extends OlapReportSettingsNewTransactionTypeAdapter {

    protected OlapReportSettingsTipsTypeProcessor() {
        super("OlapReportSettingsTipsTypeProcessor", TransactionType.TIPS);
    }
}
