/*
 * Round-trips entities through XMLConverter with TestEntityManager as the registered entity
 * manager, so a reference to a registered Role reads back as that same object. It covers a map
 * keyed by an entity, Role XML carrying an obsolete element in place of a known one, and XML with
 * an unknown element, which must fail.
 */
package resto.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

import resto.RestoException;
import resto.back.employees.payroll.RoleScheduleType;
import resto.front.FrontSessionsProperties;
import resto.front.Role;
import resto.permissions.Permission;
import resto.permissions.PermissionState;

/** The XML of first-commit entities (compiles once their loaders, users and permissions exist). */
class FirstCommitEntitiesXmlTest {
    @Test
    void entitiesWithCollectionsMapsAndReferencesReadBackEqual() {
        // Only entities put in this map are found by id when XML that refers to them is read.
        Map<Guid, CachedEntity> entities = TestEntityManager.register();
        Role role = new Role(Guid.next(), "CK", "Cook", RoleScheduleType.BYTIME);
        role.setPermission(Permission.CAN_SELL_STOP_LIST, PermissionState.DENY);
        entities.put(role.getId(), role);
        FrontSessionsProperties properties = new FrontSessionsProperties();
        // The key is an entity, so the XML must hold a reference to the role rather than a copy;
        // assertSame below checks that the read key is the registered object.
        properties.getMaximumSessionDurationForRole().put(role, 3600L);

        FrontSessionsProperties read = XMLConverter.INSTANCE.fromXmlString(FrontSessionsProperties.class,
                XMLConverter.INSTANCE.getXml(FrontSessionsProperties.class, properties));
        assertSame(role, read.getMaximumSessionDurationForRole().keySet().iterator().next());
        assertEquals(properties.getMaximumSessionDurationForRole(), read.getMaximumSessionDurationForRole());

        // hoursPaid is obsolete; the missing comment reads as its @DefaultString; an unknown field fails.
        Role readRole = XMLConverter.INSTANCE.fromXmlString(Role.class, XMLConverter.INSTANCE.getXml(Role.class, role)
                .replaceFirst("<comment>[^<]*</comment>", "<hoursPaid>8</hoursPaid>"));
        assertEquals(role.getPermissions(), readRole.getPermissions());
        assertEquals(RoleScheduleType.BYTIME, readRole.getScheduleType());
        assertEquals("Cook", readRole.getName());
        assertEquals("", readRole.getComment());
        assertEquals(role.getId(), readRole.getId());
        // Unlike the obsolete hoursPaid, an element that Role does not know raises RestoException.
        assertThrows(RestoException.class, () -> XMLConverter.INSTANCE.fromXmlString(Role.class, "<r><colour>red</colour></r>"));
    }
}
