package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

import resto.db.Entity;
import resto.db.Guid;

/**
 * A line of a product chart: a product with its gross (in), net after cleaning (middle) and
 * output (out) amounts per assembled amount of the chart.
 */
@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractProductChartItem extends Entity {
    /** The place of the line in the chart. */
    private int sortWeight;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Product product;

    protected BigDecimal amountIn;
    protected BigDecimal amountMiddle;
    protected BigDecimal amountOut;

    protected AbstractProductChartItem() {
    }

    protected AbstractProductChartItem(@NotNull Guid id, int sortWeight, BigDecimal amountOut, BigDecimal amountIn,
                                       @NotNull Product product, BigDecimal amountMiddle) {
        super(id);
        this.sortWeight = sortWeight;
        this.amountOut = amountOut;
        this.amountIn = amountIn;
        this.product = product;
        this.amountMiddle = amountMiddle;
    }

    @NotNull
    public abstract AbstractProductChart getChart();

    public abstract void setChart(@NotNull AbstractProductChart chart);

    public Product getProduct() {
        return product;
    }

    public BigDecimal getAmountMiddle() {
        return amountMiddle;
    }

    public BigDecimal getAmountOut() {
        return amountOut;
    }

    /** The weight (kg) of the gross amount. */
    @NotNull
    public BigDecimal getAmountInWeight() {
        return amountIn.multiply(product.getUnitWeight());
    }
}
