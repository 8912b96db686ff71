/*
 * Checks the backup a front receives for its group: the open reserves the request does not
 * exclude, the open deliveries, and the customers the front needs. It also checks that streets
 * sharing one local revision are sent whole. The database, an entity manager and four DAOs are set
 * up once before all tests, with the entity update batch size set to 100 through a system property
 * that is cleared afterwards. The first test calls the service once without and once with a
 * tracked front request and compares the customer sets.
 */
package resto.frontnet.cache;

import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.config.Group;
import resto.config.GroupServiceMode;
import resto.core.RestoServiceLocator;
import resto.db.DbEntityManager;
import resto.db.Guid;
import resto.db.TestDbEntityManager;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TestDatabase;
import resto.front.address.Address;
import resto.front.address.Street;
import resto.front.address.dao.StreetDao;
import resto.front.customer.Customer;
import resto.front.customer.dao.CustomerDao;
import resto.front.delivery.Delivery;
import resto.front.delivery.dao.DeliveryDao;
import resto.front.reserve.Reserve;
import resto.front.reserve.dao.ReservesDao;
import resto.monitoring.activity.ActivityManager;
import resto.monitoring.activity.RequestInfoFactory;
import resto.rpc.ServiceResult;
import resto.rpc.SpecialArg;
import resto.xml.XmlOutputStreamFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FrontEntitiesBackupServiceTest {
    private static DbEntityManager em;

    @BeforeAll
    static void start() throws Exception {
        // A batch size of 100 is below the 250 streets the revision test saves, so that test
        // covers a revision larger than one batch.
        System.setProperty("common-entities-update-batch-size", "100");
        TestDatabase.create();
        em = TestDbEntityManager.start();
        RestoServiceLocator.register(ReservesDao.class, new ReservesDao());
        RestoServiceLocator.register(DeliveryDao.class, new DeliveryDao());
        RestoServiceLocator.register(StreetDao.class, new StreetDao());
        RestoServiceLocator.register(CustomerDao.class, new CustomerDao());
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        System.clearProperty("common-entities-update-batch-size");
        TestDatabase.drop();
    }

    @Test
    void frontGetsItsGroupsActiveOrdersAndOnlyTheCustomersItNeeds() throws Exception {
        // Groups are created inside their own transactions, while the other entities are saved
        // explicitly below.
        Group group = em.callTransacted(() -> new Group(Guid.next(), GroupServiceMode.FAST_FOOD));
        Group other = em.callTransacted(() -> new Group(Guid.next(), GroupServiceMode.FAST_FOOD));
        // The group has two open reserves; the request lists excluded by id, which leaves only
        // kept in the backup.
        Reserve excluded = new Reserve(Guid.next(), group, Reserve.Status.OPEN);
        Reserve kept = new Reserve(Guid.next(), group, Reserve.Status.OPEN);
        Street street = new Street(Guid.next(), "Lenina", "Town");
        Customer live = new Customer(Guid.next(), "Ann");
        Address address = new Address(street, "5");
        address.setFlat("12");
        live.getAddresses().add(address);
        Customer goneWithOrder = new Customer(Guid.next(), "Bob");
        Customer gone = new Customer(Guid.next(), "Eve");
        Delivery delivery = new Delivery(Guid.next(), Guid.next(), group, Delivery.Status.OPEN, goneWithOrder, null);
        // Also saved are a closed reserve, an open reserve of the other group, and a closed
        // delivery of the group; the backup's reserves and deliveries leave all three out.
        em.runTransacted(() -> List.of(street, excluded, kept, new Reserve(Guid.next(), group, Reserve.Status.CLOSED),
                new Reserve(Guid.next(), other, Reserve.Status.OPEN), live, goneWithOrder, gone, delivery,
                new Delivery(Guid.next(), Guid.next(), group, Delivery.Status.CLOSED, gone, null)).forEach(e -> e.save()));
        // Marks every customer except live as deleted directly in the database, so goneWithOrder
        // still has an open delivery while gone has only a closed one.
        HibernateSession.exec(() -> HibernateSession.get().createNativeQuery("update Customer set deleted = true where name <> ?1")
                .setParameter(1, "Ann").executeUpdate());
        FrontEntitiesBackupRequest request = new FrontEntitiesBackupRequest(group, List.of(excluded.getId()), List.of(), null, 0, null, null);

        // Without a tracked front caller, all three customers come back, deleted ones included,
        // and only the open delivery is sent.
        FrontEntitiesBackup all = HibernateSession.execReadonly(() -> FrontEntitiesBackupService.getBackup(request));
        assertEquals(List.of(kept), List.copyOf(all.getReserves()));
        assertEquals(List.of(delivery), List.copyOf(all.getDeliveries()));
        assertEquals(Set.of(live, goneWithOrder, gone), Set.copyOf(field(all, "customers")));
        // A fresh entity manager reloads the live customer to check that its address was stored
        // with it.
        em = TestDbEntityManager.start();
        assertEquals(List.of(address), em.get(Customer.class, live.getId()).getAddresses());

        // Tracking a service call marked with client type FRONT changes which customers are
        // returned; the finally block clears the thread-local state so that later tests are
        // unaffected.
        new ActivityManager().startTracking(RequestInfoFactory.createServiceCallRequest("frontEntitiesBackup", "getBackup",
                Map.of(), Map.of(SpecialArg.CLIENT_TYPE, "FRONT"), null));
        try {
            FrontEntitiesBackup front = HibernateSession.execReadonly(() -> FrontEntitiesBackupService.getBackup(request));
            // For a front, the deleted customer without an open delivery is dropped, while the one
            // with an open delivery is kept.
            assertEquals(Set.of(live, goneWithOrder), Set.copyOf(field(front, "customers")));
            // The answer brings them whole: a front takes no reserves or customers in its entity updates, groups it does.
            StringWriter xml = new StringWriter();
            // The result is written as XML through the RPC result wrapper: reserves appear with
            // their fields inline, while the group appears only as a reference by id.
            ServiceResult.wrapResult(FrontEntitiesBackup.class, front, null).writeTo(XmlOutputStreamFactory.createWriter(xml));
            assertTrue(xml.toString().contains("<reserves><i><id>" + kept.getId() + "</id>"), xml.toString());
            assertTrue(xml.toString().contains("<group cls=\"Group\">" + group.getId() + "</group><status>OPEN</status>"), xml.toString());
            assertTrue(xml.toString().contains("<name>Ann</name>"), xml.toString());
        } finally {
            ActivityManager.clearAllThreadLocals();
        }
    }

    @Test
    void aRevisionLargerThanTheBatchIsSentWhole() throws Exception {
        // 250 streets, more than the batch size of 100.
        List<Street> streets = IntStream.range(0, 250).mapToObj(i -> new Street(Guid.next(), "Street " + i, "Town"))
                .collect(Collectors.toList());
        em.runTransacted(() -> streets.forEach(Street::save));
        // One local revision for all, as an import spreads them (see LocalRevisionHelper).
        HibernateSession.exec(() -> HibernateSession.get().createNativeQuery("update Street set revisionPart = 1").executeUpdate());
        Group group = em.callTransacted(() -> new Group(Guid.next(), GroupServiceMode.FAST_FOOD));
        // Starting from local revision 0, every street is newer, and because they share one
        // revision all 250 are sent rather than a batch of 100.
        FrontEntitiesBackup backup = HibernateSession.execReadonly(() -> FrontEntitiesBackupService.getBackupByLocalRevision(
                new FrontEntitiesBackupRequest(group, List.of(), List.of(), null, null, 0L, null)));
        Collection<?> sent = field(backup, "streets");
        assertEquals(250, sent.size());
        // The local revision packs the revision into the high 32 bits and the revision part into
        // the low bits: a revision of 3 with part 1 gives 3 << 32 | 1 = 12884901889.
        assertEquals((long) streets.get(0).getRevision() << 32 | 1, backup.getStreetsLocalRevision());
    }

    /**
     * Reads a private collection of the backup by reflection, so the test can check the customers
     * and streets directly.
     */
    private static Collection<?> field(FrontEntitiesBackup backup, String name) throws Exception {
        Field field = FrontEntitiesBackup.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Collection<?>) field.get(backup);
    }
}
