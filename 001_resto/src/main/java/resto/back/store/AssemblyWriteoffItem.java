package resto.back.store;

import java.math.BigDecimal;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A line that writes a product off through its assembly chart (see {@link ProductWriteoffEvent}):
 * the ingredients of the amount go, unless the line corrects the chart with amounts of its own.
 */
public interface AssemblyWriteoffItem extends ProductSizeDocumentItem {
    BigDecimal getAmount();

    void setProductSize(@Nullable ProductSize productSize);

    void setAmountFactor(@NotNull BigDecimal amountFactor);

    /** The ingredients of one unit of the line instead of the chart's; null: the chart's. */
    @Nullable
    Map<Product, BigDecimal> getCorrectedAssemblyChartItems();

    void setCorrectedAssemblyChartItems(@Nullable Map<Product, BigDecimal> correctedAssemblyChartItems);
}
