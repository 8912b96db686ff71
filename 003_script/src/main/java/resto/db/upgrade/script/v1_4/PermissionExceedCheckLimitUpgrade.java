/*
 * Hands the single code EXCEED_CHECK_LIMIT with the value ALLOW to the inherited add-permissions
 * upgrade. It overrides the owner-selection hook so that only Role entities coded MN0 or MN1 are
 * returned for update.
 */
package resto.db.upgrade.script.v1_4;

import com.google.common.collect.Iterables;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.script.AddPermissionsUpgradeScript;

public class PermissionExceedCheckLimitUpgrade extends AddPermissionsUpgradeScript {
    public PermissionExceedCheckLimitUpgrade() {
        super(Collections.singleton("EXCEED_CHECK_LIMIT"), "ALLOW");
    }

    @NotNull
    @Override
    protected Iterable<XMLEntity> getPermissionOwnersForUpdate(@NotNull XMLEntityDao dao) {
        // Iterables.filter returns a lazy view, so the predicate runs while the caller iterates
        // the result, not when this method returns.
        return Iterables.filter(dao.iterateAll("Role"), given -> {
            final String code = given.getProperty("code").getText();
            // The comparison ignores case, so a role coded mn0 or Mn1 also matches.
            return "MN0".equalsIgnoreCase(code) || "MN1".equalsIgnoreCase(code);
        });
    }
}
