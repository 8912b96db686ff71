/*
 * Holds per-product amounts and sums for one store in two separate maps, filled by the setters and
 * read back with zero in place of a missing entry.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.DecimalUtils;

/** The amounts and sums of the products in one store at one moment. */
@DataClass
public class StoreBalance {
    private Store store;
    @NotNull
    private Map<Product, BigDecimal> amounts = new HashMap<>();
    @NotNull
    private Map<Product, BigDecimal> sums = new HashMap<>();

    @ConstructorWithoutArgs
    protected StoreBalance() {
    }

    public StoreBalance(Store store) {
        this.store = store;
    }

    /** Zero for a product without a balance. */
    @NotNull
    public BigDecimal getAmount(@NotNull Product product) {
        // An amount explicitly set to null reads as zero as well, like one never set.
        return DecimalUtils.guardNulls(amounts.get(product));
    }

    public void setAmount(@NotNull Product product, BigDecimal amount) {
        // Overwrites any earlier amount for the product; the sum map is separate, so setting one
        // leaves the other unchanged.
        amounts.put(product, amount);
    }

    @NotNull
    public BigDecimal getSum(@NotNull Product product) {
        return DecimalUtils.guardNulls(sums.get(product));
    }

    public void setSum(@NotNull Product product, BigDecimal sum) {
        sums.put(product, sum);
    }

    @NotNull
    public Map<Product, BigDecimal> getAmounts() {
        // A read-only view: later setAmount calls show through it, but callers cannot change the
        // map.
        return Collections.unmodifiableMap(amounts);
    }
}
