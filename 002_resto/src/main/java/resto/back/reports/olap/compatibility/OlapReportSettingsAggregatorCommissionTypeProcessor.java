/*
 * Removes AGGREGATOR_COMMISSION transaction-type values from Olap "Проводки" report filters when
 * settings are downgraded to the older model.
 */
package resto.back.reports.olap.compatibility;

import resto.back.accounting.TransactionType;

public class OlapReportSettingsAggregatorCommissionTypeProcessor extends OlapReportSettingsNewTransactionTypeAdapter {

    protected OlapReportSettingsAggregatorCommissionTypeProcessor() {
        super("OlapReportSettingsAggregatorCommissionTypeProcessor", TransactionType.AGGREGATOR_COMMISSION);
    }
}
