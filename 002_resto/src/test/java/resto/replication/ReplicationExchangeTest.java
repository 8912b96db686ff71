/*
 * Runs a chain-edition server against a fresh test database, with its collaborators registered in
 * the service locator once for both tests. The first test exports an order payment event to a
 * restaurant node whose change set lacks the coupon change and checks the downgraded document. It
 * then imports that document back as a new event and checks that it was upgraded. The second test
 * registers a restaurant node for a department, then checks that an exchange takes that node's
 * package and rejects the same package from another node of the same department. The static em and
 * replicator are shared, and the tests rely on the setup having run first.
 */
package resto.replication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.RestoException;
import resto.RestoProperties;
import resto.back.sales.OrderPaymentEvent;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.core.SystemEnvironment;
import resto.customization.EditionManager;
import resto.db.AbstractMemoryEntityManager;
import resto.db.ByValue;
import resto.db.DbEntityManager;
import resto.db.Guid;
import resto.db.TestDbEntityManager;
import resto.db.XMLConverter;
import resto.db.hibernate.TestDatabase;
import resto.localization.generated.RestoDbSetupResources;
import resto.replication.dao.ReplicationDao;
import resto.replication.dao.ReplicationDaoImpl;

/** A chain server's side of the exchange with a restaurant server. */
class ReplicationExchangeTest {
    /**
     * The change id dropped from the current set to stand for an older restaurant build.
     */
    private static final String COUPONS = "AddOrderPaymentEventCouponInfosAdapter";
    private static DbEntityManager em;
    private static DataReplicator replicator;

    @BeforeAll
    static void startChain() throws Exception {
        TestDatabase.create();
        // A temporary directory, so the server home path points to an empty folder on each run.
        String home = Files.createTempDirectory("resto-home").toString();
        // Only the database name, the edition (chain) and the home path are overridden.
        RestoProperties properties = new RestoProperties() {
            @Override
            public String getDbName() {
                return TestDatabase.getName();
            }

            @Override
            public String getEdition() {
                return EditionManager.CHAIN;
            }

            @Override
            public String getServerHomePath() {
                return home;
            }
        };
        RestoServiceLocator.register(RestoProperties.class, properties);
        RestoServiceLocator.register(SystemEnvironment.class, new SystemEnvironment(properties));
        // The entity manager starts after the properties and environment are registered, and the
        // replicator is built from it.
        em = TestDbEntityManager.start();
        RestoServiceLocator.register(AbstractMemoryEntityManager.class, em);
        RestoServiceLocator.register(ReplicationDao.class, new ReplicationDaoImpl(em));
        replicator = ReplicationComponents.newDataReplicator(em);
        RestoServiceLocator.register(DataReplicator.class, replicator);
        // Saves the current ServerInstance with a fresh id, which both tests read through
        // ServerInstance.getCurrent().
        em.runTransacted(() -> new ServerInstance(Guid.next()).save());
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        TestDatabase.drop();
    }

    @Test
    void aPackageForAnOlderRestaurantIsDowngradedAndItsPackageUpgraded() {
        Guid eventId = Guid.next();
        ServerNode chain = ServerInstance.getCurrent().getCurrentNode();
        // The department, its restaurant node and the stored event are created in one transaction,
        // which returns the node.
        ServerNode rms = em.callTransacted(() -> {
            Department department = new Department(Guid.next(), RestoDbSetupResources.DBSetup_department);
            department.save();
            ServerNode node = ServerNode.newRMSNode(department);
            node.save();
            // The event is stored in the current model form: couponInfos maps key A to numbers 7
            // and 8.
            XMLConverter.INSTANCE.fromXmlString(OrderPaymentEvent.class, "<r><id>" + eventId + "</id><date>2026-01-02T10:00:00.000Z</date>"
                    + "<couponInfos><k>A</k><v><i>7</i><i>8</i></v></couponInfos></r>").save();
            return node;
        });
        // A TreeSet copy, so removing the id leaves the replicator's own set untouched.
        Set<String> older = new TreeSet<>(replicator.getCurrentModelChangeSet());
        older.remove(COUPONS);

        // Exports only OrderPaymentEvent from revision 0, for a peer that lacks the coupon change.
        ReplicationResult export = replicator.export(new SourceTargetPair(chain, rms), 0, List.of("OrderPaymentEvent"), older, Set.of());
        String document = export.getUpdateItems().get(0).getXml();
        // The downgraded form keeps series A with only its first number, 7, and couponInfos is
        // gone.
        assertTrue(document.contains("<couponInfo><series>A</series><number>7</number></couponInfo>"), document);
        assertFalse(document.contains("couponInfos"), document);
        List<String> classes = List.of("OrderPaymentEvent");
        // Exporting again from revisionTo returns nothing, because there is no newer revision.
        // Naming the class in the last argument makes the same call return the one item again.
        assertTrue(replicator.export(new SourceTargetPair(chain, rms), export.getRevisionTo(), classes, older, Set.of()).getUpdateItems().isEmpty());
        assertEquals(1, replicator.export(new SourceTargetPair(chain, rms), export.getRevisionTo(), classes, older, Set.copyOf(classes))
                .getUpdateItems().size());

        // The restaurant sends the same document back as a new event, over the wire form.
        Guid returnedId = Guid.next();
        // The id is replaced across the whole wire document, so the import creates a new event
        // instead of updating the stored one.
        ReplicationResult returned = XMLConverter.INSTANCE.fromXmlString(ReplicationResult.class,
                XMLConverter.INSTANCE.getXml(ReplicationResult.class, export).replace(eventId.format(), returnedId.format()));
        // The direction is reversed so that the import sees the package as coming from the
        // restaurant.
        returned.setSourceTargetPair(new SourceTargetPair(rms, chain));
        replicator.importResult(returned);
        String upgraded = XMLConverter.INSTANCE.getXml(OrderPaymentEvent.class, em.getOrLoadCachedEntity(OrderPaymentEvent.class, returnedId));
        // The upgrade gives couponInfos A -> [7]. Number 8, dropped by the downgrade, is not
        // restored.
        assertTrue(upgraded.contains("<couponInfos><k>A</k><v><i>7</i></v></couponInfos>"), upgraded);
    }

    @Test
    void theChainTakesPackagesOnlyFromTheNodeRegisteredForTheirDepartment() {
        DepartmentEntity department = new Department(Guid.next(), RestoDbSetupResources.DBSetup_department);
        ServerNode rms = ServerNode.newRMSNode(null);
        rms.setInstallationId(Guid.next());
        // registerRms stores the node as the one for the department and returns the chain's own
        // node.
        ServerNode chain = em.callTransacted(() -> ReplicationService.registerRms(rms.toByValueInfo(), "http://rms:8080", "1.0",
                new TreeSet<>(Set.of(COUPONS)), ByValue.wrap(department))).value();
        ServerNode registered = em.getStrict(ServerNode.class, rms.getId());
        assertEquals(department, registered.getRmsDepartment());
        assertEquals(registered, ServerInstance.getCurrent().getDepartmentNode(department));
        assertEquals(chain.getInstallationId(), RestoServiceLocator.get(SystemEnvironment.class).getInstanceId());

        // An export with a null peer change set, used only as an envelope for the exchange.
        ReplicationResult empty = replicator.export(new SourceTargetPair(registered, chain), 0, List.of("Store"), null, Set.of());
        // The reply carries exactly the change set the restaurant announced at registration, not
        // the chain's own set.
        assertEquals(Set.of(COUPONS), ReplicationService.exchange(empty, 0, null).getModelChangeSet());
        // A second node for the same department, saved but never registered.
        ServerNode stranger = em.callTransacted(() -> {
            ServerNode node = ServerNode.newRMSNode(em.get(DepartmentEntity.class, department.getId()));
            node.save();
            return node;
        });
        empty.setSourceTargetPair(new SourceTargetPair(stranger, chain));
        // The same package, now marked as coming from the unregistered node, is rejected.
        assertThrows(RestoException.class, () -> ReplicationService.exchange(empty, 0, null));
    }
}
