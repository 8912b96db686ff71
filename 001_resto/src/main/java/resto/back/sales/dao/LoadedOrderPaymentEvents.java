/*
 * Registers with the in-memory entity manager a view of order payments keyed by session id, with
 * the event date as second key, and reads payments by session from it.
 */
package resto.back.sales.dao;

import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.OrderPaymentEvent;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Guid;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;

/** The order payments the entity manager holds, by cash session. */
public class LoadedOrderPaymentEvents {
    private final DefaultIndexedView<OrderPaymentEvent, Guid, Date, Guid> bySession =
            DefaultIndexedView.createIndexedView("OrderPaymentEvent_session", OrderPaymentEvent::getSessionId, OrderPaymentEvent::getDate,
                    IndexHashingStrategy.EQUALITY);

    public LoadedOrderPaymentEvents(@NotNull AbstractMemoryEntityManager entityManager) {
        entityManager.addIndexedView(OrderPaymentEvent.class, bySession);
    }

    @NotNull
    public Collection<OrderPaymentEvent> getBySessionId(@NotNull Guid sessionId) {
        // Answers from the view alone, without a database query, so payments the manager does not
        // hold are not returned.
        return bySession.getAll(sessionId);
    }
}
