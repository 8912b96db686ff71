package resto.back.sales.dao;

import java.util.Collection;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.ItemSaleEvent;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Guid;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;

/** The item sales the entity manager holds, by cash session. */
public class ItemSaleEventsDao {
    private final DefaultIndexedView<ItemSaleEvent, Guid, java.util.Date, Guid> bySession =
            DefaultIndexedView.createIndexedView("ItemSaleEvent_session", ItemSaleEvent::getSessionId, ItemSaleEvent::getDate,
                    IndexHashingStrategy.EQUALITY);

    public ItemSaleEventsDao(@NotNull AbstractMemoryEntityManager entityManager) {
        entityManager.addIndexedView(ItemSaleEvent.class, bySession);
    }

    /** The sales of the session not yet made into store documents. */
    @NotNull
    public Collection<ItemSaleEvent> getNotProcessedBySessionId(@NotNull Guid sessionId) {
        return bySession.getAll(sessionId).stream().filter(event -> !event.isProcessed()).collect(Collectors.toList());
    }
}
