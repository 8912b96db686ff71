/*
 * Reconciles customer notification flags and consent dates as a customer is replicated to or from
 * an older version. On import, a customer unknown locally gets its order-status and loyalty flags
 * from the promotional flag. A customer already stored keeps its local dates, and either follows
 * the promotional flag or keeps its local flags. On export, the promotional flag reflects whether
 * any notification type is on.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.customer.Customer;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.DateUtils;

public class CustomerConsentDatesAndNotificationCompatibilityProcessor extends AbstractDataProcessor<Customer> {

    public CustomerConsentDatesAndNotificationCompatibilityProcessor() {
        super(Customer.class);
    }

    @Override
    public String getChangeId() {
        // The id is a literal equal to the class's simple name, so renaming the class does not
        // change it.
        return "CustomerConsentDatesAndNotificationCompatibilityProcessor";
    }

    @Override
    public boolean isPreloadRequired() {
        return true;
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull Customer incoming, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            // Импорт из старой версии
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            Customer local = em.get(Customer.class, incoming.getId());
            if (local == null) {
                // Локально гостя нет.
                // Помечаем типы уведомлений как включенные или выключенные по значению receivesPromotionalNotifications
                boolean receivesAnyNotifications = !Boolean.FALSE.equals(incoming.isReceivesPromotionalNotifications());
                incoming.setReceivesOrderStatusNotifications(receivesAnyNotifications);
                incoming.setReceivesLoyaltySystemNotifications(receivesAnyNotifications);
            } else {
                // При импорте восстанавливаем локально сохраненные даты согласия
                incoming.setConsentDateFrom(DateUtils.copyDate(local.getConsentDateFrom()));
                incoming.setConsentDateTo(DateUtils.copyDate(local.getConsentDateTo()));
                incoming.setProcessingDateFrom(DateUtils.copyDate(local.getProcessingDateFrom()));
                incoming.setProcessingDateTo(DateUtils.copyDate(local.getProcessingDateTo()));

                // When the local customer has all types switched together, the incoming
                // promotional flag drives the other two; otherwise the local settings of all three
                // flags win over the incoming ones.
                if (local.isReceivesNotificationsAllSame()) {
                    // При синхронном включении/выключении всех типов уведомлений
                    // Все 3 типа уведомлений переключаем по receivesPromotionalNotifications.
                    boolean receivesAnyNotifications = incoming.isReceivesPromotionalNotifications();
                    incoming.setReceivesOrderStatusNotifications(receivesAnyNotifications);
                    incoming.setReceivesLoyaltySystemNotifications(receivesAnyNotifications);
                } else {
                    // Сохранение текущих значений типов уведомлений.
                    incoming.setReceivesOrderStatusNotifications(local.isReceivesOrderStatusNotifications());
                    incoming.setReceivesLoyaltySystemNotifications(local.isReceivesLoyaltySystemNotifications());
                    incoming.setReceivesPromotionalNotifications(local.isReceivesPromotionalNotifications());
                }
            }
        } else if (isExportingOnChain(replicationContext)) {
            // Экспорт на старую версию
            // Выключение или включение уведомлений по факту включения любого из типов уведомлений
            boolean receivesAnyNotifications = incoming.isReceivesAnyNotifications();
            // The promotional flag is the only one written on export; the other two incoming flags
            // are left as they are.
            incoming.setReceivesPromotionalNotifications(receivesAnyNotifications);
        }
        return EntityReplicationAction.REPLICATE;
    }
}
