/*
 * Checks ServerInstance under both editions, with the edition read from a static field through
 * registered properties and entities handled by TestEntityManager. In the RMS edition an instance
 * takes a single department, and it replicates once it has a chain node and is registered. In the
 * chain edition it maps RMS installation ids to department ids. The last test checks how old
 * installation id text becomes a Guid.
 */
package resto.replication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import resto.DisplayableException;
import resto.RestoProperties;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.Guid;
import resto.db.TestEntityManager;
import resto.localization.generated.RestoDbSetupResources;

class ServerInstanceTest {
    /**
     * Each test sets this before creating its instance.
     */
    private static String edition;

    @BeforeEach
    void register() {
        // The registrations are renewed before every test.
        TestEntityManager.register();
        RestoServiceLocator.register(RestoProperties.class, new RestoProperties() {
            @Override
            public String getEdition() {
                return edition;
            }
        });
    }

    @Test
    void rmsInstanceTakesOneDepartmentAndReplicatesOnceBoundToTheChain() {
        edition = EditionManager.RMS;
        ServerInstance instance = new ServerInstance(Guid.next());
        assertFalse(instance.getCurrentNode().isRegistered());
        assertTrue(instance.isStandaloneRms());
        DepartmentEntity d1 = new Department(Guid.next(), RestoDbSetupResources.DBSetup_department);
        instance.setDepartment(d1);
        // Setting the same department again is accepted.
        instance.setDepartment(d1);
        // A second, different department is refused.
        assertThrows(DisplayableException.class, () -> instance.setDepartment(new Department(Guid.next(), RestoDbSetupResources.DBSetup_department)));
        assertEquals(d1, instance.getRmsDepartment());

        instance.setChainNode(ServerNode.newChainNode());
        // The chain node and the registered flag are both set before the replication checks.
        instance.setRegistered(true);
        assertTrue(instance.isReplicatingRMS());
        assertTrue(instance.isWellFormed());
        assertFalse(instance.isStandaloneRms());
    }

    @Test
    void chainMapsRmsInstallationIdsToDepartments() {
        edition = EditionManager.CHAIN;
        ServerInstance instance = new ServerInstance(Guid.next());
        assertTrue(instance.getCurrentNode().isChainNode());
        DepartmentEntity d1 = new Department(Guid.next(), RestoDbSetupResources.DBSetup_department);
        ServerNode rms = ServerNode.newRMSNode(null);
        // The map key comes from this id, so it is set by hand.
        rms.setInstallationId(Guid.next());
        instance.setDepartmentNode(d1, rms);
        // The key is the formatted installation id, and the value is the department id as a UUID.
        assertEquals(Map.of(rms.getInstallationId().format(), Guid.toUUID(d1.getId())), instance.buildInstallationIdRmsMap());

        // A null node empties the map, while the last node set for the department is still
        // returned.
        instance.setDepartmentNode(d1, null);
        assertEquals(rms, instance.getDepartmentNodeLast(d1));
        assertTrue(instance.buildInstallationIdRmsMap().isEmpty());
    }

    @Test
    void oldInstallationIdsBecomeGuids() {
        Guid id = Guid.next();
        assertEquals(Guid.EMPTY, ServerNode.parseOldInstallationId(""));
        assertEquals(Guid.named("abc"), ServerNode.parseOldInstallationId("abc"));
        assertEquals(id, ServerNode.parseOldInstallationId(id.format()));
    }
}
