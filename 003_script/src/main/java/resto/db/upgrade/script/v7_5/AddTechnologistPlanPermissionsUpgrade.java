/*
 * Hands the base class a whole map from three basic permission codes to one new code each, instead
 * of one basic permission with its collection. The static initializer fills the map when the class
 * is initialized, which happens before any instance is constructed, so the constructor always
 * passes all three entries.
 */
package resto.db.upgrade.script.v7_5;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddTechnologistPlanPermissionsUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {
    /**
     * A mutable HashMap shared by every instance; each key is a basic permission and its value the
     * codes paired with it.
     */
    private static final Map<String, Collection<String>> PERMISSIONS_BY_BASIC_PERMISSIONS = new HashMap<>();

    static {
        PERMISSIONS_BY_BASIC_PERMISSIONS.put("CAN_ACCESS_INVENTORY", Collections.singleton("CAN_ACCESS_MERCURY"));
        PERMISSIONS_BY_BASIC_PERMISSIONS.put("CAN_CHANGE_PRICE_LISTS", Collections.singleton("CAN_VIEW_INDEPENDENT_PRICE_LIST"));
        PERMISSIONS_BY_BASIC_PERMISSIONS.put("CAN_EDIT_DELIVERY", Collections.singleton("CAN_ACCESS_COURIER_LOCATION"));
    }

    public AddTechnologistPlanPermissionsUpgrade() {
        super(PERMISSIONS_BY_BASIC_PERMISSIONS);
    }

}
