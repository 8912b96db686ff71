/*
 * Keeps the locally stored public authority info of a customer's counteragent, replacing the
 * incoming value on every replication pass where a stored customer exists.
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
 * Компатибилити процессор для обеспечения отсутствия изменений поля publicAuthorityInfo при репликации
 */
public class CustomerCounteragentPublicAuthorityInfoProcessor extends AbstractDataProcessor<Customer> {
    public CustomerCounteragentPublicAuthorityInfoProcessor() {
        super(Customer.class);
    }

    @Override
    public String getChangeId() {
        return "CustomerCounteragentPublicAuthorityInfoProcessor";
    }

    @Override
    public boolean isPreloadRequired() {
        return true;
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull Customer incomingCustomer, ReplicationContext replicationContext) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // The lookup runs in both directions, since no check of the replication context is made.
        final Customer originalCustomer = em.get(Customer.class, incomingCustomer.getId());
        // New customers and incoming data lacking counteragent info keep whatever arrived.
        if(originalCustomer != null && incomingCustomer.getCounteragentInfo() != null) {
            // With no counteragent info on the stored customer, the incoming public authority info
            // is set to null.
            incomingCustomer.getCounteragentInfo().setPublicAuthorityInfo(
                    originalCustomer.getCounteragentInfo() != null ?
                        originalCustomer.getCounteragentInfo().getPublicAuthorityInfo()
                        : null
            );
        }
        // Always REPLICATE: the entity is adjusted, never held back.
        return EntityReplicationAction.REPLICATE;
    }
}
