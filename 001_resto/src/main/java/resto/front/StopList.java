package resto.front;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.validation.constraints.NotNull;

import resto.back.store.Product;
import resto.db.EntityCachingPolicy;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Стоп-лист
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@EntityCachingPolicy(excludeFrom = "BACK", autoAssignLocalId = false )
public class StopList extends PersistedEntity {
    /**
     * Returns the mutable set itself, unlike getList(). Edits made through it do not trigger
     * update().
     */
    public Set<Product> get() {
    	return stopSet;
    }

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<Product> stopSet = new HashSet<Product>();

    protected StopList() {
    }

    /**
     * Возвращает стоп-лист.
     *	
     * Возвращённое множество допускает чтение, но не изменение.
     */
    public @org.jetbrains.annotations.NotNull Set<Product> getList() {
        // This is a read-only view, not a snapshot, so later add(), remove() and clear() calls
        // show through it.
        Set<Product> set = Collections.unmodifiableSet(stopSet);
		return set;
    }

    public StopList(Guid id) { 
        super(id);
        // Persisted as soon as it is constructed.
        this.save();
    }

    /**
     * Возвращает актуальный стоп-лист текущей кафешки.
     */
    public static StopList instance() {
		// The current stop list comes from the CafeState singleton, not from a cache lookup.
		return CafeState.getInstance().getStopList();
    }

    /**
     * Добавляет блюдо в стоп-лист
     */
    public void add(Product dish) {
        // update() runs even when the dish was already present and the set did not change.
        stopSet.add(dish);
        update();
    }

    /**
     * Удаляет блюдо из стоп-листа
     */
    public void remove(Product dish) {
        stopSet.remove(dish);
        update();
    }

    /**
     * Возвращает false, если блюдо отсутствует в стоп-листе. true в противном случае
     */
    public boolean contains(Product dish) {
        return stopSet.contains(dish);
    }

    /**
     * Clearing an empty list still calls update().
     */
    public void clear() {
        stopSet.clear();
        update();
    }

}
