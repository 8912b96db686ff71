package resto.utils.log4j;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Values grouped by key for a log report; {@link #put} returns how many values the key holds, so
 * callers can stop logging a key after the first few.
 */
public class LoggingMultiMap<K, V> {
    private final Map<K, List<V>> map = new LinkedHashMap<>();

    public int put(K key, V value) {
        List<V> values = map.computeIfAbsent(key, k -> new ArrayList<>());
        values.add(value);
        return values.size();
    }

    /** The live grouping, in insertion order of the keys. */
    @NotNull
    public Map<K, List<V>> getMap() {
        return map;
    }
}
