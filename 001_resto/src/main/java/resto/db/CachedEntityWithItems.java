package resto.db;

/**
 * Marks a cached entity that owns a list of items stored and cached together with it.
 */
public interface CachedEntityWithItems {
}
