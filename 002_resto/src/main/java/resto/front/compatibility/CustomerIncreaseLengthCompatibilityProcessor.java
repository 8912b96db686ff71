/*
 * Shortens customer text fields before replication and before saving. When the replication source
 * is a chain node, processReplicatable trims each address's additional info above 250 characters
 * and each of five counteragent detail strings above 255, then hands over to the inherited
 * processing. beforeEntitySavingOrUpdating trims the comment above 500 characters whatever the
 * source. Both methods change the passed Customer in place through its setters, so later steps see
 * the shortened values.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.front.address.Address;
import resto.front.customer.Customer;
import resto.front.customer.CustomerOrganizationDetailsInfo;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.Util;

/**
 * Усекает поля клиента (доп. информацию адресов, реквизиты контрагента и комментарий)
 * до допустимой длины.
 */

public class CustomerIncreaseLengthCompatibilityProcessor extends AbstractDataProcessor<Customer> {

    //Максимальная длина поля additionalInfo у адреса клиента
    public static final int MAX_ADDITIONAL_INFO_LENGTH = 250;

    /**
     * One limit serves all five counteragent fields: code, name, address, accounting reason code
     * and financially responsible person.
     */
    public static final int MAX_COUNTERAGENT_FIELDS_LENGTH = 255;

    public CustomerIncreaseLengthCompatibilityProcessor() {
        super(Customer.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Customer replicatable, ReplicationContext replicationContext) {
        // Trimming happens only for data coming from a chain node; from any other source the
        // customer passes to the parent's processing unchanged.
        if (replicationContext.getSourceTargetPair().getSource().isChainNode()) {
            for ( Address address : replicatable.getAddresses())
            if (address.getAdditionalInfo() != null && address.getAdditionalInfo().length() > MAX_ADDITIONAL_INFO_LENGTH) {
                address.setAdditionalInfo(Util.truncateString(address.getAdditionalInfo(), MAX_ADDITIONAL_INFO_LENGTH));
            }

            // данные контрагента нужно обрезать согласно ограничениям длины
            if (replicatable.getCounteragentInfo() != null) {
                // Each field below is checked on its own, so a null or short field does not stop
                // the others from being trimmed.
                final CustomerOrganizationDetailsInfo customerOrganizationDetailsInfo = replicatable.getCounteragentInfo();
                final String code = customerOrganizationDetailsInfo.getCode();
                if (code != null && code.length() > MAX_COUNTERAGENT_FIELDS_LENGTH) {
                    customerOrganizationDetailsInfo.setCode(Util.truncateString(code, MAX_COUNTERAGENT_FIELDS_LENGTH));
                }

                final String name= customerOrganizationDetailsInfo.getName();
                if (name != null && name.length() > MAX_COUNTERAGENT_FIELDS_LENGTH) {
                    customerOrganizationDetailsInfo.setName(Util.truncateString(name, MAX_COUNTERAGENT_FIELDS_LENGTH));
                }

                final String address = customerOrganizationDetailsInfo.getAddress();
                if (address != null && address.length() > MAX_COUNTERAGENT_FIELDS_LENGTH) {
                    customerOrganizationDetailsInfo.setAddress(Util.truncateString(address, MAX_COUNTERAGENT_FIELDS_LENGTH));
                }

                final String accountingReasonCode = customerOrganizationDetailsInfo.getAccountingReasonCode();
                if (accountingReasonCode != null && accountingReasonCode.length() > MAX_COUNTERAGENT_FIELDS_LENGTH) {
                    customerOrganizationDetailsInfo.setAccountingReasonCode(Util.truncateString(accountingReasonCode, MAX_COUNTERAGENT_FIELDS_LENGTH));
                }

                final String frpName = customerOrganizationDetailsInfo.getFinanciallyResponsiblePerson();
                if (frpName != null && frpName.length() > MAX_COUNTERAGENT_FIELDS_LENGTH) {
                    customerOrganizationDetailsInfo.setFinanciallyResponsiblePerson(Util.truncateString(frpName, MAX_COUNTERAGENT_FIELDS_LENGTH));
                }
            }
        }

        // The parent's result decides the replication action; this method only alters the entity
        // before that.
        return super.processReplicatable(replicatable, replicationContext);
    }

    @Override
    public void beforeEntitySavingOrUpdating(@NotNull Customer entity, ReplicationContext entityContext) {
        super.beforeEntitySavingOrUpdating(entity, entityContext);
        // The parent hook has already run; a comment longer than 500 characters is then cut with
        // the same helper, for every source, unlike the chain-node-only checks in
        // processReplicatable.
        if (entity.getComment() != null && entity.getComment().length() > 500) {
            entity.setComment(Util.truncateString(entity.getComment(), 500));
        }
    }

    @Override
    public String getChangeId() {
        return "CustomerIncreaseLengthCompatibilityProcessor";
    }
}
