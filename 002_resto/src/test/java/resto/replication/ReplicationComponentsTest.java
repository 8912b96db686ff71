/*
 * Builds a replicator from the shipped adapters and processors, passing null to processors, and
 * checks that its model change set includes both named change ids.
 */
package resto.replication;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

class ReplicationComponentsTest {
    @Test
    void buildAnnouncesTheChangesOfItsAdaptersAndProcessors() {
        DataReplicator replicator = new DataReplicator(ReplicationComponents.adapters(), ReplicationComponents.processors(null));
        assertTrue(replicator.getCurrentModelChangeSet().containsAll(
                Set.of("AddOrderPaymentEventCouponInfosAdapter", "StreetCityCompatibilityProcessor")));
    }
}
