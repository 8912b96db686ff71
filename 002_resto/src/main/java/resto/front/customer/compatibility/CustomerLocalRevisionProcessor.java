/*
 * Brings customers replicated into a chain up to date with revision tracking. When the context
 * reports an import on the chain, the customer's local revision part is updated and then its
 * global revision is refreshed. Every customer is replicated, whether touched or not.
 */
package resto.front.customer.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.front.customer.Customer;
import resto.replication.GlobalRevisionHelper;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.LocalRevisionHelper;

public class CustomerLocalRevisionProcessor extends AbstractDataProcessor<Customer> {

    protected CustomerLocalRevisionProcessor() {
        super(Customer.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Customer customer, ReplicationContext ctx) {
        if(isImportingOnChain(ctx)) {
            LocalRevisionHelper.updateRevisionPart(customer);
            GlobalRevisionHelper.updateGlobalRevision(customer);
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "AddLocalRevisionToCustomer";
    }
}
