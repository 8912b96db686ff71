/*
 * Passes two kitchen-display permission codes and the value "ALLOW" to the
 * AddPermissionsUpgradeScript constructor, and overrides getId with a fixed string.
 */
package resto.db.upgrade.script.v7_6;

import com.google.common.collect.Lists;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.script.AddPermissionsUpgradeScript;

public class AddPermissionsToViewAndEditKitchenDisplayUpgrade extends AddPermissionsUpgradeScript {

    public AddPermissionsToViewAndEditKitchenDisplayUpgrade() {
        super(Lists.newArrayList("CAN_VIEW_KITCHEN_DISPLAY",
                                 "CAN_EDIT_KITCHEN_SETTINGS"), "ALLOW");
    }

    /**
     * @return Идентификатор конкретной реализации UpgradeScript-а вне зависимости от имени класса
     */
    @NotNull
    @Override
    public String getId() {
        // The returned identifier ends in 2 and so differs from the class's simple name.
        return "AddPermissionsToViewAndEditKitchenDisplayUpgrade2";
    }
}
