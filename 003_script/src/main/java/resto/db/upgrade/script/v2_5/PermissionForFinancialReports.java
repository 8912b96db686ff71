package resto.db.upgrade.script.v2_5;

import com.google.common.collect.Lists;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class PermissionForFinancialReports extends AddPermissionsByBasicPermissionUpgradeScript {
    public PermissionForFinancialReports() {
        // Same basic permission as the cash flow and invoice payment scripts; three report codes
        // are passed.
        super("CAN_ACCESS_FINANCES", Lists.newArrayList(
                //Просмотр отчета о прибыли и убытках
                "CAN_VIEW_PANDL_REPORT",

                //Просмотр отчета о балансе
                "CAN_VIEW_BALANCE_SHEET_REPORT",

                //Просмотр OLAP отчета по транзакциям
                "CAN_VIEW_OLAP_TRANSACTIONS_REPORT"
        ));
    }
}
