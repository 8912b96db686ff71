/*
 * Keeps the locally stored recipient code of a customer's counteragent, replacing the incoming
 * code whenever a stored customer exists, regardless of replication direction.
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
 * Компатибилити процессор для обеспечения отсутствия изменений поля recipientCode при репликации
 */
public class CustomerCounteragentRecipientCodeCompatibilityProcessor extends AbstractDataProcessor<Customer> {
    public CustomerCounteragentRecipientCodeCompatibilityProcessor() {
        super(Customer.class);
    }

    @Override
    public String getChangeId() {
        return "CustomerCounteragentRecipientCodeCompatibilityProcessor";
    }

    @Override
    public boolean isPreloadRequired() {
        return true;
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull Customer incomingCustomer, ReplicationContext replicationContext) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Looked up by the incoming id; no replication-context check is made, so import and export
        // are treated alike.
        final Customer originalCustomer = em.get(Customer.class, incomingCustomer.getId());
        // Skipped for customers unknown locally or arriving without counteragent info.
        if(originalCustomer != null && incomingCustomer.getCounteragentInfo() != null) {
            // A stored customer without counteragent info clears the incoming code to null.
            incomingCustomer.getCounteragentInfo().setRecipientCode(
                    originalCustomer.getCounteragentInfo() != null ?
                        originalCustomer.getCounteragentInfo().getRecipientCode()
                        : null
            );
        }
        // Always REPLICATE, changed or not.
        return EntityReplicationAction.REPLICATE;
    }
}
