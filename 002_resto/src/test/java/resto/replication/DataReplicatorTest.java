package resto.replication;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import resto.RestoProperties;
import resto.back.sales.OrderPaymentEvent;
import resto.chain.corporation.Department;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.AbstractMemoryEntityManager;
import resto.db.DbEntityManager;
import resto.db.Guid;
import resto.db.TestDbEntityManager;
import resto.db.XMLConverter;
import resto.db.hibernate.TestDatabase;
import resto.localization.generated.RestoDbSetupResources;

class DataReplicatorTest {
    private static final String COUPONS = "AddOrderPaymentEventCouponInfosAdapter";

    @AfterAll
    static void dropDatabase() throws Exception {
        TestDatabase.drop();
    }

    @Test
    void aChainPackageForAnOlderRestaurantIsDowngradedAndItsPackageUpgraded() throws Exception {
        TestDatabase.create();
        RestoServiceLocator.register(RestoProperties.class, new RestoProperties() {
            @Override
            public String getDbName() {
                return TestDatabase.getName();
            }

            @Override
            public String getEdition() {
                return EditionManager.CHAIN;
            }
        });
        DbEntityManager em = TestDbEntityManager.start();
        RestoServiceLocator.register(AbstractMemoryEntityManager.class, em);
        DataReplicator replicator = ReplicationComponents.newDataReplicator(em);
        RestoServiceLocator.register(DataReplicator.class, replicator);
        Guid eventId = Guid.next();
        ServerNode chain = ServerNode.newChainNode();
        ServerNode rms = em.callTransacted(() -> {
            Department department = new Department(Guid.next(), RestoDbSetupResources.DBSetup_department);
            department.save();
            ServerNode node = ServerNode.newRMSNode(department);
            node.save();
            chain.save();
            XMLConverter.INSTANCE.fromXmlString(OrderPaymentEvent.class, "<r><id>" + eventId + "</id><date>2026-01-02T10:00:00.000Z</date>"
                    + "<couponInfos><k>A</k><v><i>7</i><i>8</i></v></couponInfos></r>").save();
            return node;
        });
        Set<String> older = new TreeSet<>(replicator.getCurrentModelChangeSet());
        older.remove(COUPONS);

        ReplicationResult export = replicator.export(new SourceTargetPair(chain, rms), 0, List.of("OrderPaymentEvent"), older, Set.of());
        String document = export.getUpdateItems().get(0).getXml();
        assertTrue(document.contains("<couponInfo><series>A</series><number>7</number></couponInfo>"), document);
        assertFalse(document.contains("couponInfos"), document);
        assertTrue(replicator.export(new SourceTargetPair(chain, rms), export.getRevisionTo(), List.of("OrderPaymentEvent"), older,
                Set.of()).getUpdateItems().isEmpty());

        // The restaurant sends the same document back as a new event, over the wire form.
        Guid returnedId = Guid.next();
        ReplicationResult returned = XMLConverter.INSTANCE.fromXmlString(ReplicationResult.class,
                XMLConverter.INSTANCE.getXml(ReplicationResult.class, export).replace(eventId.format(), returnedId.format()));
        returned.setSourceTargetPair(new SourceTargetPair(rms, chain));
        replicator.importResult(returned);
        OrderPaymentEvent imported = em.getOrLoadCachedEntity(OrderPaymentEvent.class, returnedId);
        String upgraded = XMLConverter.INSTANCE.getXml(OrderPaymentEvent.class, imported);
        assertTrue(upgraded.contains("<couponInfos><k>A</k><v><i>7</i></v></couponInfos>"), upgraded);
    }
}
