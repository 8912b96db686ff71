/*
 * Keeps the locally stored iikoBiz info of a customer when customer data is imported. The incoming
 * entity's value is replaced with the one held by the saved customer of the same id, and then
 * normal processing continues. Preloading is switched off.
 */
package resto.front.customer.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.customer.Customer;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class CustomerRestoreIikoBizIdProcessor extends AbstractDataProcessor<Customer> {

    public CustomerRestoreIikoBizIdProcessor() {
        super(Customer.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Customer entity, ReplicationContext context) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        if (isImporting(context)) {
            // A customer not yet stored locally keeps whatever info arrived with it.
            Customer saved = em.get(Customer.class, entity.getId());
            if (saved != null) {
                entity.setIikoBizInfo(saved.getIikoBizInfo());
            }
        }
        return super.processReplicatable(entity, context);
    }

    @Override
    public boolean isPreloadRequired() {
        return false;
    }
}
