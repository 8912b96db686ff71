/*
 * Configures the base class with basic permission CAN_EDIT_NOMENCLATURE and a one-item mutable
 * list holding CAN_CREATE_PRODUCT_CATEGORY.
 */
package resto.db.upgrade.script.v8_4;

import com.google.common.collect.Lists;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddCanCreateProductCategoryPermissionUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {

    public AddCanCreateProductCategoryPermissionUpgrade() {
        super("CAN_EDIT_NOMENCLATURE", Lists.newArrayList("CAN_CREATE_PRODUCT_CATEGORY"));
    }
}
