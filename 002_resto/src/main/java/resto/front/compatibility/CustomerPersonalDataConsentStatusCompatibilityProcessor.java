/*
 * Decides how an incoming customer's personal-data consent and status are replicated by comparing
 * it with the customer stored locally under the same id. A customer unknown locally gets no
 * consent and status PROVIDED. A known customer keeps its stored consent and has its status mapped
 * from the stored status, or is not replicated at all.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.customer.Customer;
import resto.front.customer.PersonalDataStatus;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class CustomerPersonalDataConsentStatusCompatibilityProcessor extends AbstractDataProcessor<Customer> {

    public CustomerPersonalDataConsentStatusCompatibilityProcessor() {
        super(Customer.class);
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull Customer incomingCustomer, ReplicationContext replicationContext) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // The stored copy, not the incoming one, is the source for both consent and status.
        final Customer originalCustomer = em.get(Customer.class, incomingCustomer.getId());

        if (originalCustomer == null) {
            incomingCustomer.setPersonalDataConsent(null);
            incomingCustomer.setPersonalDataStatus(PersonalDataStatus.PROVIDED);
        } else {
            incomingCustomer.setPersonalDataConsent(originalCustomer.getPersonalDataConsent());

            // PROVIDED and ANONYMIZED both yield PROVIDED, NONE stops replication of this
            // customer, and any other status throws a RestoException naming it.
            switch (originalCustomer.getPersonalDataStatus()) {
                case PROVIDED:
                case ANONYMIZED:
                    // Анонимизированных клиентов приводим к виду "персональные данные предоставлены"
                    incomingCustomer.setPersonalDataStatus(PersonalDataStatus.PROVIDED);
                    break;
                case NONE:
                    // Клиентов со статусом NONE не реплицируем
                    return EntityReplicationAction.NOT_REPLICATE;
                default:
                    throw RestoException.format("Not implemented: %s", originalCustomer.getPersonalDataStatus());
            }
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "CustomerPersonalDataConsentStatusCompatibilityProcessor";
    }

    @Override
    public boolean isPreloadRequired() {
        // Returns true to the framework's preload check.
        return true;
    }
}
