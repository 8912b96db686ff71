package resto.back.store.recompute;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.DecimalUtils;

/** The value of an amount of a product: its sum and amount, hence its cost per unit. */
@DataClass
public class ProductValue {
    @NotNull
    private BigDecimal sum;
    @NotNull
    private BigDecimal amount;

    @ConstructorWithoutArgs
    protected ProductValue() {
        sum = BigDecimal.ZERO;
        amount = BigDecimal.ZERO;
    }

    public ProductValue(@NotNull BigDecimal sum, @NotNull BigDecimal amount) {
        this.sum = sum;
        this.amount = amount;
    }

    @NotNull
    public BigDecimal getSum() {
        return sum;
    }

    @NotNull
    public BigDecimal getAmount() {
        return amount;
    }

    /** The cost of one unit; zero without an amount. */
    @NotNull
    public BigDecimal getCost() {
        return DecimalUtils.isZero(amount) ? BigDecimal.ZERO : DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(sum, amount);
    }

    /** The sum of the given amount at the average cost, e.g. 4 of 10 worth 50 give 20. */
    @NotNull
    public BigDecimal getAverageProductSum(@NotNull BigDecimal productAmount) {
        return DecimalUtils.isZero(amount) ? BigDecimal.ZERO
                : DecimalUtils.MATH_MONEY_STRATEGY.divide(sum.multiply(productAmount), amount);
    }
}
