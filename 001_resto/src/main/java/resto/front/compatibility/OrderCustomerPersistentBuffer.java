/*
 * Keeps one persisted root entity holding a map from order id to customer id, for orders whose
 * customer is known before an OrderPaymentEvent exists. saveOrderCustomer either attaches the
 * customer to an existing event or parks the pair in the map. restoreOrderCustomer later removes
 * the pair and attaches the customer to the event. Each map change is bracketed by updating() and
 * update() together with a fresh modification time.
 */
package resto.front.compatibility;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.sales.OrderPaymentEvent;
import resto.back.sales.dao.OrderPaymentEventsDao;
import resto.core.RestoServiceLocator;
import resto.db.EntityCachingPolicy;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.PredefinedGuids;
import resto.db.RootCachedEntity;
import resto.db.Transactional;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.customer.Customer;
import resto.front.customer.WithCustomer;
import resto.utils.log4j.RestoLogger;

/**
 * Класс для хранения заказов, к которым привязаны гости, на которых еще не существует записей в
 * таблице {@link OrderPaymentEvent}.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@EntityCachingPolicy(excludeFrom = "ALL")
public class OrderCustomerPersistentBuffer extends PersistedEntity {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Карта вида (orderId -> customerId).
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<Guid, Guid> customerIds = new TreeMap<>();

    /**
     * Every instance receives the same predefined id, so all of them share one fixed identity.
     */
    protected OrderCustomerPersistentBuffer() {
        super(PredefinedGuids.ORDER_CUSTOMER_PERSISTENT_BUFFER.getId());
    }

    /**
     * Получает корневую сущность данного типа, если она уже создана. В противном случае создаёт новый экземпляр.
     *
     * @return единственный экземпляр данной сущности
     */
    @Transactional
    public static OrderCustomerPersistentBuffer getInstance() {
        // Returns the existing singleton, or builds one through the supplier, which stamps the
        // creation time on the new instance.
        return RestoServiceLocator.get(EntityManager.class).getOrCreateSingleton(OrderCustomerPersistentBuffer.class, () -> {
            OrderCustomerPersistentBuffer orderCustomerPersistentBuffer = new OrderCustomerPersistentBuffer();
            orderCustomerPersistentBuffer.setCreated(new Date());
            return orderCustomerPersistentBuffer;
        });
    }

    /**
     * Связывает заказ с гостем. Если записи на заказе ещё нет, то помещает данные о заказе в буфер.
     */
    @Transactional
    public void saveOrderCustomer(@Nullable Guid orderId, WithCustomer entity) {
        // Nothing is stored for an entity without a customer, and a null order id only produces a
        // debug message.
        Customer customer = entity.getCustomer();
        if (customer == null) {
            return;
        }
        if (orderId == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Cannot extract customer from entity customer %s: %s", customer, entity));
            }
            return;
        }
        Guid customerId = customer.getId();
        OrderPaymentEventsDao dao = RestoServiceLocator.get(OrderPaymentEventsDao.class);
        // A missing payment event sends the pair into the buffer. put replaces any earlier
        // customer for that order: saving (A, c1) and then (A, c2) leaves A -> c2 and logs
        // "existing".
        OrderPaymentEvent order = dao.getByOrderId(orderId);
        if (order == null) {
            updating();
            setModified(new Date());
            Guid savedCustomerId = getCustomerIds().put(orderId, customer.getId());
            update();
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Saved %s customer for orderId %s to buffer: %s extracted from entity %s. New buffer size: %d",
                        savedCustomerId == null ? "new" : "existing", orderId, customer, entity, getCustomerIds().size()));
            }
        } else {
            // With an event present the buffer is bypassed, and the customer is added only if the
            // event does not already list it.
            if (!order.getCustomerIds().contains(customerId)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Adding to orderId %s new %s from %s", orderId, customer, entity));
                }
                order.addCustomerIfNecessary(customerId, true);
            } else {
                if (LOG.isTraceEnabled()) {
                    LOG.trace(String.format("Order with id %s already contains %s from %s", orderId, customer, entity));
                }
            }
        }
    }

    /**
     * Восстанавливает связь заказа с гостем.
     */
    @Transactional
    public void restoreOrderCustomer(OrderPaymentEvent order, boolean update) {
        // Does nothing when no customer was buffered for the order's id. Otherwise the entry is
        // removed first, so each buffered pair is restored at most once.
        Guid customerId = getCustomerIds().get(order.getOrderId());
        if (customerId != null) {
            updating();
            setModified(new Date());
            getCustomerIds().remove(order.getOrderId());
            update();
            // A customer the event already lists is just dropped from the buffer.
            if (order.getCustomerIds().contains(customerId)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Deleted previously saved customerId %s from buffer: it is already present in %s. New buffer size: %d",
                            customerId, order, getCustomerIds().size()));
                }
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Adding previously saved customerId %s to %s. New buffer size: %d",
                            customerId, order, getCustomerIds().size()));
                }
                // The update flag decides whether the order change is wrapped in order.updating()
                // and order.update(). The same flag is also passed to addCustomerIfNecessary.
                if (update) {
                    order.updating();
                }
                order.addCustomerIfNecessary(customerId, update);
                if (update) {
                    order.update();
                }
            }
        }
    }

    /**
     * Returns the map itself, the same object these methods read and modify.
     */
    public @org.jetbrains.annotations.NotNull Map<Guid, Guid> getCustomerIds() {
        return customerIds;
    }

    @Override
    protected String toStringOverride() {
        // Appends the buffer size to the base text, e.g. " (3 entities)".
        return super.toStringOverride() + String.format(" (%d entities)", customerIds.size());
    }
}
