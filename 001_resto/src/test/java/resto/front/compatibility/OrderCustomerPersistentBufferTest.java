/*
 * Checks that a customer saved for an unpaid order waits in a singleton buffer entity, keyed by
 * order id. Restoring it against that order's payment event moves the customer id onto the event
 * and empties the buffer. The test also checks that no client type includes the buffer among its
 * entity update types. The database is created once before the test and dropped after it.
 */
package resto.front.compatibility;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.ClientTypes;
import resto.back.cache.Context;
import resto.back.sales.OrderPaymentEvent;
import resto.back.sales.dao.OrderPaymentEventsDao;
import resto.core.RestoServiceLocator;
import resto.db.DbEntityManager;
import resto.db.Guid;
import resto.db.TestDbEntityManager;
import resto.db.XMLConverter;
import resto.db.hibernate.TestDatabase;
import resto.front.customer.Customer;
import resto.front.delivery.Delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OrderCustomerPersistentBufferTest {
    @BeforeAll
    static void createDatabase() throws Exception {
        TestDatabase.create();
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        TestDatabase.drop();
    }

    @Test
    void aCustomerWaitsInTheBufferUntilTheOrderIsPaid() {
        DbEntityManager em = TestDbEntityManager.start();
        // The payment events DAO is registered in the service locator before the buffer is used.
        RestoServiceLocator.register(OrderPaymentEventsDao.class, new OrderPaymentEventsDao());
        Guid order = Guid.next();
        Customer customer = new Customer(Guid.next(), "Ann");
        // saveOrderCustomer takes the customer from the delivery and stores its id under the order
        // id; it runs transacted so the singleton is written.
        em.runTransacted(() -> OrderCustomerPersistentBuffer.getInstance()
                .saveOrderCustomer(order, new Delivery(Guid.next(), order, null, Delivery.Status.OPEN, customer, null)));
        OrderCustomerPersistentBuffer buffer = em.getSingleton(OrderCustomerPersistentBuffer.class);
        assertEquals(Map.of(order, customer.getId()), buffer.getCustomerIds());

        // The payment event is built from XML that holds only an id, a date and the order id it
        // pays for.
        OrderPaymentEvent payment = XMLConverter.INSTANCE.fromXmlString(OrderPaymentEvent.class, "<r><id>" + Guid.next()
                + "</id><date>2024-01-01T12:00:00.000+00:00</date><orderId>" + order + "</orderId></r>");
        // The event is saved and restored in one transaction, and afterwards it carries the
        // buffered customer id; the second argument is passed as true.
        em.runTransacted(() -> {
            payment.save();
            buffer.restoreOrderCustomer(payment, true);
        });
        assertEquals(List.of(customer.getId()), List.copyOf(payment.getCustomerIds()));
        // A new entity manager reads the stored singleton, showing the entry was removed from the
        // database and not only from memory.
        assertEquals(Map.of(), TestDbEntityManager.start().getSingleton(OrderCustomerPersistentBuffer.class).getCustomerIds());
        // excludeFrom = "ALL": no client takes the buffer in its entity updates.
        assertTrue(Arrays.stream(ClientTypes.ALL_CLIENT_TYPES).noneMatch(type -> Context.getIncludedTypes(type).contains(OrderCustomerPersistentBuffer.class)));
    }
}
