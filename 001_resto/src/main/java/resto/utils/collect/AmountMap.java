package resto.utils.collect;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Amounts by key that add up: adding to a key sums with what it holds, and a missing key reads as
 * zero. The values live in a {@link VectorSpace}, so besides numbers they can be composite values
 * such as an amount with its cost.
 */
public final class AmountMap<K, V> {

    /** Zero and addition of the map's values. */
    public interface VectorSpace<V> {
        @NotNull
        V zero();

        @NotNull
        V add(@NotNull V first, @NotNull V second);
    }

    public static final VectorSpace<BigDecimal> BIG_DECIMAL_SPACE = new VectorSpace<BigDecimal>() {
        @NotNull
        @Override
        public BigDecimal zero() {
            return BigDecimal.ZERO;
        }

        @NotNull
        @Override
        public BigDecimal add(@NotNull BigDecimal first, @NotNull BigDecimal second) {
            return first.add(second);
        }
    };

    @NotNull
    private final VectorSpace<V> vectorSpace;
    private final Map<K, V> amounts = new LinkedHashMap<>();

    private AmountMap(@NotNull VectorSpace<V> vectorSpace) {
        this.vectorSpace = vectorSpace;
    }

    @NotNull
    public static <K> AmountMap<K, BigDecimal> newInstance() {
        return new AmountMap<>(BIG_DECIMAL_SPACE);
    }

    @NotNull
    public static <K, V> AmountMap<K, V> newInstance(@NotNull VectorSpace<V> vectorSpace) {
        return new AmountMap<>(vectorSpace);
    }

    @NotNull
    public VectorSpace<V> getVectorSpace() {
        return vectorSpace;
    }

    /** The amount held for the key, zero when there is none. */
    @NotNull
    public V getAmount(K key) {
        V amount = amounts.get(key);
        return amount != null ? amount : vectorSpace.zero();
    }

    public void add(K key, @NotNull V amount) {
        amounts.merge(key, amount, vectorSpace::add);
    }

    /** Adds every entry to the amount of its key. */
    public void addAll(@NotNull Map<? extends K, ? extends V> entries) {
        entries.forEach(this::add);
    }

    /** A read-only view. */
    @NotNull
    public Map<K, V> getAmounts() {
        return Collections.unmodifiableMap(amounts);
    }

    /** A read-only view. */
    @NotNull
    public Set<K> getKeys() {
        return Collections.unmodifiableSet(amounts.keySet());
    }

    /** The total over all keys. */
    @NotNull
    public V sumOfItems() {
        V sum = vectorSpace.zero();
        for (V amount : amounts.values()) {
            sum = vectorSpace.add(sum, amount);
        }
        return sum;
    }

    @Override
    public String toString() {
        return amounts.toString();
    }
}
