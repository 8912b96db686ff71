/*
 * Passes CAN_ACCESS_ADMINISTRATION first and a Guava-built mutable list of three plugin display
 * codes second to the inherited permission-adding upgrade script.
 */
package resto.db.upgrade.script.v8_8;

import com.google.common.collect.Lists;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddShowPluginsPermissionsUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {
    public AddShowPluginsPermissionsUpgrade() {
        super("CAN_ACCESS_ADMINISTRATION", Lists.newArrayList("SHOW_ADMIN_PLUGINS", "SHOW_PLUGINS_BUTTON", "SHOW_USER_PLUGINS"));
    }
}
