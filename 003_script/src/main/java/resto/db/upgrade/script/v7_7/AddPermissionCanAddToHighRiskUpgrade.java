/*
 * Pairs basic permission CAN_ACCESS_GUEST with the single new code CAN_ADD_TO_HIGH_RISK for the
 * base class.
 */
package resto.db.upgrade.script.v7_7;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddPermissionCanAddToHighRiskUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {

    protected AddPermissionCanAddToHighRiskUpgrade() {
        super("CAN_ACCESS_GUEST", Collections.singleton("CAN_ADD_TO_HIGH_RISK"));
    }

    /**
     * Returning the simple name as a literal keeps the identifier unchanged if the class is
     * renamed or moved.
     */
    @Override
    @NotNull
    public String getId() {
        return "AddPermissionCanAddToHighRiskUpgrade";
    }
}
