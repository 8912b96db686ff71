/*
 * Passes CAN_ACCESS_FINANCES as the basic permission, with two cash-flow codes, to the inherited
 * upgrade, adding no logic of its own.
 */
package resto.db.upgrade.script.v2_3;

import com.google.common.collect.Lists;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class PermissionForCashFlowReports extends AddPermissionsByBasicPermissionUpgradeScript{
    public PermissionForCashFlowReports() {
        // CAN_VIEW_CASH_FLOW_REPORT here is the same string the rename step in this package uses
        // as its second argument.
        super("CAN_ACCESS_FINANCES", Lists.newArrayList(
                //Просмотр отчета о движении денег
                "CAN_VIEW_CASH_FLOW_REPORT",
                //Редактирование справочника статей ДДС
                "CAN_EDIT_CASH_FLOW_ARTICLES"
        ));
    }
}
