/*
 * Handles replicated Street entities. When the import runs on the chain, it refreshes the street's
 * local revision part and its global revision before the street replicates.
 */
package resto.front.address.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.front.address.Street;
import resto.replication.GlobalRevisionHelper;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.LocalRevisionHelper;

public class StreetLocalRevisionProcessor extends AbstractDataProcessor<Street> {


    protected StreetLocalRevisionProcessor() {
        super(Street.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Street street, ReplicationContext replicationContext) {
        // Outside a chain import the street is left untouched. Either way REPLICATE is returned,
        // so no street is skipped.
        if (isImportingOnChain(replicationContext)) {
            LocalRevisionHelper.updateRevisionPart(street);
            GlobalRevisionHelper.updateGlobalRevision(street);
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        // Identifier for this adapter.
        return "AddLocalRevisionToStreet";
    }
}
