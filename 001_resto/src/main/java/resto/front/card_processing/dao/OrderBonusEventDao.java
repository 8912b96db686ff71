package resto.front.card_processing.dao;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.front.card_processing.OrderBonusEvent;

/** Reads the bonus events of orders. */
public interface OrderBonusEventDao {
    @Nullable
    OrderBonusEvent getByOrderId(Guid orderId);

    Collection<OrderBonusEvent> getByOrderIds(Collection<Guid> orderIds);

    /** As getByOrderId, but a cancelled event counts as none. */
    @Nullable
    OrderBonusEvent getNotCancelledByOrderId(Guid orderId);
}
