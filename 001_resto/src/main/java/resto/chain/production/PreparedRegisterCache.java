/*
 * Persisted cache that maps each store and product pair to a PreparedRegisterCacheItem. Both id
 * constructors call save() at once. Later changes go through setWorkshopChangeMap or
 * mergeWorkshopChangeMap, placed between updating() and update().
 */
package resto.chain.production;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

import javax.validation.constraints.NotNull;

import resto.back.reports.StoreProductPair;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class PreparedRegisterCache extends PersistedEntity {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<StoreProductPair, PreparedRegisterCacheItem> workshopChangeMap;

    /**
     * Leaves workshopChangeMap null despite its non-null annotations.
     */
    @SuppressWarnings("unused")
    public PreparedRegisterCache() {

    }

    public PreparedRegisterCache(Guid id) {
        super(id);
        this.workshopChangeMap = new HashMap<>();

        save();
    }

    public PreparedRegisterCache(Guid id, Map<StoreProductPair, PreparedRegisterCacheItem> map) {
        super(id);
        // Guava's Maps.newHashMap builds a new HashMap from the argument, so later changes to the
        // caller's map are not seen here.
        this.workshopChangeMap = Maps.newHashMap(map);

        save();
    }

    @org.jetbrains.annotations.NotNull
    public Map<StoreProductPair, PreparedRegisterCacheItem> getWorkshopChangeMap() {
        return workshopChangeMap;
    }

    public void setWorkshopChangeMap(@org.jetbrains.annotations.NotNull final HashMap<StoreProductPair, PreparedRegisterCacheItem> workshopChangeMap) {
        updating();
        // Stores the given map itself, unlike the map constructor.
        this.workshopChangeMap = workshopChangeMap;
        update();
    }

    public void mergeWorkshopChangeMap(final Map<StoreProductPair, PreparedRegisterCacheItem> otherWorkshopChangeMap) {
        updating();
        // putAll overwrites entries with equal keys, and keys missing from the other map keep
        // their current items.
        this.workshopChangeMap.putAll(otherWorkshopChangeMap);
        update();
    }

}
