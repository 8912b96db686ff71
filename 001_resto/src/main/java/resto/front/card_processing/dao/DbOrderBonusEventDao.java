/*
 * Looks up order bonus events through HibernateUtil. Each method builds a QueryBuilder whose where
 * clause tests the event's order id, binding the positional parameters ?0 and ?1 from an Object
 * array in array order.
 */
package resto.front.card_processing.dao;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.hibernate.HibernateUtil;
import resto.front.card_processing.OrderBonusEvent;

/**
 * Dao для работы с событиями за бонусные операции в заказе
 *
 */
public class DbOrderBonusEventDao implements OrderBonusEventDao {

    @Nullable
    @Override
    public OrderBonusEvent getByOrderId(final Guid orderId) {
        // Matches on order id alone, with no filter on the cancelled flag, so a cancelled event
        // can be returned.
        return HibernateUtil.fetch(OrderBonusEvent.class, new QueryBuilder("where order.orderId = ?0",
                new Object[] {orderId}));
    }

    @Override
    public Collection<OrderBonusEvent> getByOrderIds(Collection<Guid> orderIds) {
        // The whole id collection is bound as the single ?0 parameter of the in clause.
        return HibernateUtil.fetchAll(OrderBonusEvent.class, new QueryBuilder("where order.orderId in ?0",
                new Object[] {orderIds}));
    }

    @Nullable
    @Override
    public OrderBonusEvent getNotCancelledByOrderId(final Guid orderId) {
        // Binds false to ?1, so only events whose cancelled flag is false match.
        return HibernateUtil.fetch(OrderBonusEvent.class, new QueryBuilder("where order.orderId = ?0 and cancelled = ?1",
                new Object[] {orderId, false }));
    }
}
