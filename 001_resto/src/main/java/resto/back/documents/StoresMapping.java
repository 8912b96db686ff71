package resto.back.documents;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import resto.back.store.Store;

/** Which store takes the place of which when documents are moved to other stores. */
public class StoresMapping {
    private final Map<Store, Store> newStores = new HashMap<>();

    /** The store replacing the given one: itself when none is mapped. */
    @Nullable
    public Store getNewStore(@Nullable Store store) {
        return newStores.getOrDefault(store, store);
    }
}
