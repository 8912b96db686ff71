package resto.back.store.dao;

/** The store events the entity manager holds. */
public final class LoadedStoreEvents {
    private LoadedStoreEvents() {
    }

    /**
     * Lets only store event code make a bare {@link resto.back.store.ProductInventoryEvent} of a
     * store and product (a key for lookups), not a real event.
     */
    public static final class ProductInventoryEventStubCreationToken {
        private ProductInventoryEventStubCreationToken() {
        }
    }
}
