package resto.db.upgrade.script.v2_1;

import java.util.Collections;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

/**
 * Утилитарный скрипт, обновляет все роли для наличия настраиваемого разрешения
 * у всех, у кого доступно управление доставкой
 */
public class AddManageDeliveryPermissionUpgradeScript extends AddPermissionsByBasicPermissionUpgradeScript {
    public AddManageDeliveryPermissionUpgradeScript() {
        // CAN_EDIT_DELIVERY is the basis; CAN_APPROVE_DELIVERY is the single code passed to add.
        super("CAN_EDIT_DELIVERY", Collections.singleton("CAN_APPROVE_DELIVERY"));
    }
}
