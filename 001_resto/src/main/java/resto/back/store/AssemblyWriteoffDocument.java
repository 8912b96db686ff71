package resto.back.store;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.TransactionType;
import resto.back.store.recompute.ProductSizeAssemblyStrategy;
import resto.config.Conception;
import resto.db.Guid;
import resto.front.User;
import resto.utils.DecimalUtils;

/**
 * A document writing products off a store through their assembly charts: an item of a dish takes
 * the dish's ingredients (see {@link #writeOff}).
 */
public interface AssemblyWriteoffDocument<TItem extends AssemblyWriteoffItem> {
    Guid getId();

    String getDocumentNumber();

    Date getDateIncoming();

    @Nullable
    Conception getConception();

    @Nullable
    Guid getSessionId();

    /**
     * Writes the item off the store to the account: saves its {@link ProductWriteoffEvent} and the
     * event's transactions. A product without a chart in effect (and without ingredients corrected
     * on the item) goes itself; otherwise the ingredients of its amount go from the store and one
     * more transaction brings the amount made to the account.
     */
    default void writeOff(@NotNull TItem item, @NotNull TransactionType type, @NotNull Store store, @NotNull Account accountTo,
                          @Nullable User counteragentTo) {
        ProductWriteoffEvent event = new ProductWriteoffEvent(type, store, accountTo, counteragentTo, this, item);
        event.save();
        Map<Product, BigDecimal> ingredients = item.getCorrectedAssemblyChartItems();
        BigDecimal portions = item.getAmount();
        if (ingredients == null) {
            AssemblyChart chart = item.getProduct().mayHaveAssemblyCharts()
                    ? AssemblyChartTable.getInstance().getByDate(item.getProduct(), getDateIncoming()) : null;
            ingredients = chart == null ? new HashMap<>() : getIngredientsPerUnit(chart, item, store);
            if (chart != null && chart.getProductSizeAssemblyStrategy() == ProductSizeAssemblyStrategy.COMMON) {
                portions = portions.multiply(item.getAmountFactor());
            }
        }
        if (ingredients.isEmpty()) {
            new ProductWriteoffTransaction(item.getProduct(), item.getAmount(), event.getProductionAmount(), event, null, null).save();
            return;
        }
        new ProductWriteoffTransaction(null, null, event.getProductionAmount(), event, null, null).save();
        for (Map.Entry<Product, BigDecimal> ingredient : ingredients.entrySet()) {
            BigDecimal amount = DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(ingredient.getValue(), portions);
            new ProductWriteoffTransaction(ingredient.getKey(), amount, null, event, null, null).save();
        }
    }

    /** The chart's ingredients of one unit of the item's product, for the item's size and the store's department. */
    @NotNull
    private static Map<Product, BigDecimal> getIngredientsPerUnit(@NotNull AssemblyChart chart, @NotNull AssemblyWriteoffItem item,
                                                                 @NotNull Store store) {
        boolean specific = chart.getProductSizeAssemblyStrategy() == ProductSizeAssemblyStrategy.SPECIFIC;
        Map<Product, BigDecimal> ingredients = new HashMap<>();
        for (AssemblyChartItem chartItem : chart.getItems()) {
            boolean sizeMatches = specific ? Objects.equals(chartItem.getProductSizeSpecification(), item.getProductSize())
                    : Objects.equals(chartItem.getProductSizeSpecification(), ProductSizeConstants.DEFAULT_PRODUCT_SIZE);
            if (sizeMatches && chartItem.isSatisfiedBy(store)) {
                ingredients.merge(chartItem.getProduct(), chartItem.getBaseAmount(DecimalUtils.MATH_AMOUNT_STRATEGY), BigDecimal::add);
            }
        }
        return ingredients;
    }
}
