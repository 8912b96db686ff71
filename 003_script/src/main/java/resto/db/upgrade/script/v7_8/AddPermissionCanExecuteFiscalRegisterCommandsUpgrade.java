/*
 * Pairs basic permission CAN_RECALCULATE_AND_X_REPORT with the single code
 * CAN_EXECUTE_FISCAL_REGISTER_COMMANDS for the base class.
 */
package resto.db.upgrade.script.v7_8;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddPermissionCanExecuteFiscalRegisterCommandsUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {

    public AddPermissionCanExecuteFiscalRegisterCommandsUpgrade() {
        super("CAN_RECALCULATE_AND_X_REPORT", Collections.singleton("CAN_EXECUTE_FISCAL_REGISTER_COMMANDS"));
    }

    /**
     * Returns the class's simple name as a literal, so the identifier stays the same if the class
     * is renamed or moved.
     */
    @Override
    @NotNull
    public String getId() {
        return "AddPermissionCanExecuteFiscalRegisterCommandsUpgrade";
    }
}
