/*
 * A chart line that belongs to a StationChart, with its product and amounts kept by the base
 * class.
 */
package resto.back.store;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.db.Guid;

/** A line of a station chart. */
@DataClass
public class StationChartItem extends AbstractProductChartItem {
    private StationChart chart;

    protected StationChartItem() {
    }

    public StationChartItem(@NotNull Product product, BigDecimal amountIn, BigDecimal amountMiddle, BigDecimal amountOut, int sortWeight) {
        // The base constructor takes the arguments in another order, amountOut before amountIn and
        // product, and a fresh Guid gives each line its own id.
        super(Guid.next(), sortWeight, amountOut, amountIn, product, amountMiddle);
    }

    @NotNull
    @Override
    public StationChart getChart() {
        return chart;
    }

    @Override
    public void setChart(@NotNull AbstractProductChart chart) {
        // The cast throws ClassCastException for any chart that is not a StationChart.
        this.chart = (StationChart) chart;
    }
}
