/*
 * Keeps the last order date, gender and order-status notification flag of an already stored
 * customer, overwriting the incoming values on every replication pass regardless of direction.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.customer.Customer;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Компатибилити процессор для обеспечения отсутствия изменений полей lastOrderDate, gender и
 * receivesOrderStatusNotifications при репликации
 */
public class CustomerDateLastOrderCompatibilityProcessor extends AbstractDataProcessor<Customer> {
    public CustomerDateLastOrderCompatibilityProcessor() {
        super(Customer.class);
    }

    @Override
    public String getChangeId() {
        // A literal equal to the class's simple name.
        return "CustomerDateLastOrderCompatibilityProcessor";
    }

    @Override
    public boolean isPreloadRequired() {
        return true;
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull Customer incomingCustomer, ReplicationContext replicationContext) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final Customer originalCustomer = em.get(Customer.class, incomingCustomer.getId());
        // A customer with no local copy keeps all three incoming values.
        if(originalCustomer != null) {
            // Stored values are passed as they are, even when null, with no check against the
            // incoming ones.
            incomingCustomer.setLastOrderDate(originalCustomer.getLastOrderDate());
            incomingCustomer.setGender(originalCustomer.getGender());
            incomingCustomer.setReceivesOrderStatusNotifications(originalCustomer.isReceivesOrderStatusNotifications());
        }
        // Always REPLICATE: the entity is adjusted, never held back.
        return EntityReplicationAction.REPLICATE;
    }
}
