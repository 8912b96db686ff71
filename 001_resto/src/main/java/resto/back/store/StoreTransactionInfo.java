/*
 * Holds a transaction record for a store: the store, product, amount and sum, which are fixed at
 * construction, and an optional totalAmountBefore. totalAmountBefore may be null and is the only
 * field that can change afterwards, through its setter.
 */
package resto.back.store;

import java.math.BigDecimal;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

@DataClass
public class StoreTransactionInfo {
    private Store store;
    private Product product;
    private BigDecimal amount;
    private BigDecimal sum;
    /**
     * May be passed as null to the constructor and filled in later through setTotalAmountBefore.
     */
    @Nullable
    private BigDecimal totalAmountBefore;

    /**
     * Leaves every field null.
     */
    protected StoreTransactionInfo() {}

    public StoreTransactionInfo(Store store, Product product, BigDecimal amount, BigDecimal sum,
            @Nullable BigDecimal totalAmountBefore) {
        this.store = store;
        this.product = product;
        this.amount = amount;
        this.sum = sum;
        this.totalAmountBefore = totalAmountBefore;
    }

    public Store getStore() {
        return store;
    }

    public Product getProduct() {
        return product;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getSum() {
        return sum;
    }

    @Nullable
    public BigDecimal getTotalAmountBefore() {
        return totalAmountBefore;
    }

    public void setTotalAmountBefore(@Nullable BigDecimal totalAmountBefore) {
        this.totalAmountBefore = totalAmountBefore;
    }
}
