package resto.back.sales.dao;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.OrderPaymentEvent;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.Property;
import resto.db.hibernate.TypedCriteria;

/** Finds the payment of an order, held or stored. */
public class OrderPaymentEventsDao {
    private static final Property<Guid> ORDER_ID = new Property<>("orderId");

    /** The payment of the order: as held when held; null if the order was not paid. */
    @Nullable
    public OrderPaymentEvent getByOrderId(@NotNull Guid orderId) {
        OrderPaymentEvent stored = HibernateSession.exec(() -> TypedCriteria.forClass(OrderPaymentEvent.class)
                .add(ORDER_ID.isEqualTo(orderId)).list().stream().findFirst().orElse(null));
        if (stored == null) {
            return null;
        }
        OrderPaymentEvent held = RestoServiceLocator.get(EntityManager.class).get(OrderPaymentEvent.class, stored.getId());
        return held != null ? held : stored;
    }
}
