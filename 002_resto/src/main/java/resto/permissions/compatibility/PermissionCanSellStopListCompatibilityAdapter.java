/*
 * Registers CAN_SELL_STOP_LIST as a newly added permission key for Role and User data, under its
 * own change id.
 */
package resto.permissions.compatibility;

import resto.permissions.Permission;

public class PermissionCanSellStopListCompatibilityAdapter extends PermissionsBackCompatibilityAdapter {

    protected PermissionCanSellStopListCompatibilityAdapter() {
        super("AddPermission CAN_SELL_STOP_LIST", Permission.CAN_SELL_STOP_LIST);
    }
}
