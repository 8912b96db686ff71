/*
 * Hands the base class CAN_VIEW_EMPLOYEES as the basic permission together with nine permission
 * codes in one mutable list. Eight of them share the CAN_ACCESS_USER_CARD_ prefix and cover
 * separate sections of a user card; the ninth, CAN_ACCESS_MEDICAL_ANALYSIS, lacks that prefix, so
 * it sits beside CAN_ACCESS_USER_CARD_MEDICAL_ANALYSIS as a distinct code.
 */
package resto.db.upgrade.script.v7_7;

import com.google.common.collect.Lists;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddUserCardPermissionsUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {

    public AddUserCardPermissionsUpgrade() {
        super("CAN_VIEW_EMPLOYEES", Lists.newArrayList("CAN_ACCESS_USER_CARD_MAIN",
                                               "CAN_ACCESS_USER_CARD_ADDITIONAL_INFORMATION",
                                               "CAN_ACCESS_USER_CARD_PASSPORT",
                                               "CAN_ACCESS_USER_CARD_PHOTO",
                                               "CAN_ACCESS_USER_CARD_AVAILABILITY",
                                               "CAN_ACCESS_USER_CARD_MEDICAL_ANALYSIS",
                                               "CAN_ACCESS_USER_CARD_PRICE_CONTROL",
                                               "CAN_ACCESS_USER_CARD_JUR_PERSON",
                                               "CAN_ACCESS_MEDICAL_ANALYSIS"));
    }
}
