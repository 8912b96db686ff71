/*
 * Writes a Role's XML straight into the entity table, loads it through XMLEntityDao as an
 * XMLEntity, edits the property tree in place, and saves it with update. It then converts the
 * stored XML back to a Role to check that each edit survived: a changed map value, an added pair,
 * a deleted property, a filled null property and an existing property left alone.
 */
package resto.db.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.back.employees.payroll.RoleScheduleType;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.TestEntityManager;
import resto.db.XMLConverter;
import resto.db.datasource.RestoDataSource;
import resto.db.hibernate.TestDatabase;
import resto.front.Role;
import resto.permissions.Permission;
import resto.permissions.PermissionState;
import resto.utils.DateUtils;

class XMLEntityDaoTest {
    @BeforeAll
    static void createDatabase() throws Exception {
        TestDatabase.create();
        TestEntityManager.register();
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        TestDatabase.drop();
    }

    @Test
    void storedRoleXmlIsEditedInPlaceAndReadsBack() throws Exception {
        Role role = new Role(Guid.next(), "MN0", "Manager", RoleScheduleType.BYTIME);
        role.addPermission(Permission.CAN_ACCESS_FINANCES, PermissionState.ALLOW);
        role.setComment("old");
        try (Connection connection = RestoDataSource.USER_CONNECTION.create()) {
            // A raw insert with revision 0, bypassing any entity manager.
            new QueryBuilder("INSERT INTO entity (id, type, revision, xml) VALUES (?, 'Role', 0, ?)",
                    role.getId(), XMLConverter.INSTANCE.getXml(Role.class, role)).executeUpdate(connection);
            XMLEntityDao dao = new XMLEntityDao(connection);
            // The id exists but is stored as type Role, so loading it as User gives null.
            assertNull(dao.tryLoad("User", role.getId()));

            XMLEntity entity = dao.tryLoad(role.getId());
            Map<XMLValue, XMLValue> permissions = entity.getProperty("permissions").getMapValue();
            // decodeMap turns the XMLValue keys and values into plain strings for the comparison.
            assertEquals(Map.of("CAN_ACCESS_FINANCES", "ALLOW"), UpgradeScript.decodeMap(permissions));
            permissions.values().iterator().next().setStringValue("DENY");
            // A new k/v pair under permissions becomes a second map entry, read back below as
            // CAN_ACCESS_INVOICE_PAYMENT=ALLOW.
            entity.getProperty("permissions").createPropertyUnchecked("k").setStringValue("CAN_ACCESS_INVOICE_PAYMENT");
            entity.getProperty("permissions").createPropertyUnchecked("v").setStringValue("ALLOW");
            // The first delete removes comment and answers true; the second finds nothing and
            // answers false. The Role read back then has an empty comment.
            assertTrue(entity.tryDeleteProperty("comment"));
            assertFalse(entity.tryDeleteProperty("comment"));
            assertTrue(entity.getProperty("created").isNull());
            // created is null, so the callback fills it with MIN_DATE.
            entity.getOrCreateProperty("created", created -> created.setDateValue(DateUtils.MIN_DATE));
            // code already holds "MN0", so it is not replaced; the read-back code stays MN0.
            entity.getOrCreateProperty("code", "MN1");
            dao.update(entity);

            // The singleton lookup works because the table holds exactly one Role row.
            Role read = XMLConverter.INSTANCE.fromXmlString(Role.class, dao.tryLoadSingleton("Role").getXml());
            assertEquals(Map.of(Permission.CAN_ACCESS_FINANCES, PermissionState.DENY,
                    Permission.CAN_ACCESS_INVOICE_PAYMENT, PermissionState.ALLOW), read.getPermissions());
            assertEquals(DateUtils.MIN_DATE, read.getCreated());
            assertEquals("", read.getComment());
            assertEquals("MN0", read.getCode());
        }
    }
}
