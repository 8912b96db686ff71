/*
 * Fills in a missing counteragent name on customers arriving by import, leaving exported customers
 * and ones that already carry a name unchanged.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.customer.Customer;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class CustomerCounteragentNameCompatibilityProcessor extends AbstractDataProcessor<Customer> {
    public CustomerCounteragentNameCompatibilityProcessor() {
        super(Customer.class);
    }

    @Override
    public String getChangeId() {
        return "CustomerCounteragentNameCompatibilityProcessor";
    }

    @Override
    public boolean isPreloadRequired() {
        return true;
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull Customer incomingCustomer, ReplicationContext replicationContext) {
        if(isImportingOnChain(replicationContext)) {
            // Only a present counteragent info with a null name is repaired; an empty name is not
            // null and is kept.
            if(incomingCustomer.getCounteragentInfo() != null &&
                    incomingCustomer.getCounteragentInfo().getName() == null) {
                final EntityManager em = RestoServiceLocator.get(EntityManager.class);

                final Customer originalCustomer = em.get(Customer.class, incomingCustomer.getId());
                // The stored counteragent name takes priority, then the customer's own name; e.g.
                // with no stored customer and a customer named "Cafe", the counteragent name
                // becomes "Cafe".
                final String counteragentName = originalCustomer != null &&
                        originalCustomer.getCounteragentInfo() != null &&
                        originalCustomer.getCounteragentInfo().getName() != null ?
                                originalCustomer.getCounteragentInfo().getName()
                                : incomingCustomer.getName();
                incomingCustomer.getCounteragentInfo().setName(counteragentName);
            }
        }
        // Always REPLICATE, whether or not the name was changed.
        return EntityReplicationAction.REPLICATE;
    }
}
