/*
 * Checks SimplePermissionOwner's permission map through a minimal Owner subclass. Setting DEFAULT
 * drops the entry instead of storing it, and the administrator flag turns a denied permission into
 * an allowed one.
 */
package resto.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.permissions.Permission.CAN_EDIT_MENU;
import static resto.permissions.Permission.CAN_SELL_STOP_LIST;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.User;

class SimplePermissionOwnerTest {
    /**
     * Routes both permission checks to the base class's allowed helpers, and has no responsible
     * users.
     */
    private static class Owner extends SimplePermissionOwner {
        Owner() {
            super(Guid.next(), "Cashier");
        }

        public boolean hasPermission(Permission permission) {
            return allowed(permission);
        }

        public boolean hasPermissionWhereResponsible(Permission permission) {
            return allowedWhereResponsible(permission);
        }

        public Set<User> getResponsibleUsers() {
            return Set.of();
        }

        public void addResponsibleUser(User user) {
        }
    }

    @Test
    void defaultRemovesTheEntryAndAdministratorOverridesDenial() {
        // Only the change notifications reach the entity manager here.
        RestoServiceLocator.register(EntityManager.class, (EntityManager) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{EntityManager.class}, (proxy, method, args) -> null));
        Owner owner = new Owner();
        owner.setPermission(CAN_EDIT_MENU, PermissionState.ALLOW);
        owner.setPermission(CAN_SELL_STOP_LIST, PermissionState.DENY);
        // ALLOW followed by DEFAULT on the same permission leaves only the DENY entry.
        owner.setPermission(CAN_EDIT_MENU, PermissionState.DEFAULT);
        assertEquals(Map.of(CAN_SELL_STOP_LIST, PermissionState.DENY), owner.getPermissions());
        // A permission with no entry is not allowed.
        assertFalse(owner.allowed(CAN_EDIT_MENU));
        assertTrue(owner.denied(CAN_SELL_STOP_LIST));

        // The administrator flag wins over the stored DENY for both checks.
        owner.setAdministrator(true);
        assertTrue(owner.allowed(CAN_SELL_STOP_LIST));
        assertFalse(owner.denied(CAN_SELL_STOP_LIST));
    }
}
