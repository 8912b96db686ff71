/*
 * Builds a static map from three invoice permission keys to the matching incoming-returned-invoice
 * key and hands the whole map to the inherited upgrade, instead of using the single-key form of
 * the constructor.
 */
package resto.db.upgrade.script.v6_0;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddPermissionsForIncomingReturnedInvoiceUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {

    /**
     * The static block fills this map once, before any constructor can run, and every instance
     * shares it; each value is an immutable one-element set.
     */
    private static final Map<String, Collection<String>> PERMISSIONS_BY_BASIC_PERMISSIONS = new HashMap<>();

    static {
        PERMISSIONS_BY_BASIC_PERMISSIONS.put("CAN_ACCESS_INVOICE_CREATE",
                Collections.singleton("CAN_ACCESS_INCOMING_RETURNED_INV_CREATE"));
        PERMISSIONS_BY_BASIC_PERMISSIONS.put("CAN_ACCESS_INVOICE_VIEW",
                Collections.singleton("CAN_ACCESS_INCOMING_RETURNED_INV_VIEW"));
        PERMISSIONS_BY_BASIC_PERMISSIONS.put("CAN_ACCESS_INVOICE_REALIZATION",
                Collections.singleton("CAN_ACCESS_INCOMING_RETURNED_INV_REALIZATION"));
    }

    public AddPermissionsForIncomingReturnedInvoiceUpgrade() {
        super(PERMISSIONS_BY_BASIC_PERMISSIONS);
    }

}
