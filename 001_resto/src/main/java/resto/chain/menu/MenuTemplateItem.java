/*
 * Holds one row of a menu template's price table: a product, an optional size, an optional base
 * price and prices per client category. The getters return the fields themselves, so callers edit
 * the live category map, not a copy.
 */
package resto.chain.menu;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.pricing.ClientPriceCategory;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

/** A product (size) of a menu template with its prices; a product without a base price stays out of the menu. */
@DataClassEntityField
public class MenuTemplateItem {
    @NotNull
    private Product product;
    @Nullable
    private ProductSize productSize;
    /**
     * A null here is the missing base price the class comment refers to.
     */
    @Nullable
    private BigDecimal priceForBaseCategory;
    /**
     * Starts empty rather than null, so a row without category prices yields an empty map.
     */
    @NotNull
    private Map<ClientPriceCategory, BigDecimal> pricesForCategories = new HashMap<>();

    @ConstructorWithoutArgs
    protected MenuTemplateItem() {
    }

    @NotNull
    public Product getProduct() {
        return product;
    }

    @Nullable
    public ProductSize getProductSize() {
        return productSize;
    }

    @Nullable
    public BigDecimal getPriceForBaseCategory() {
        return priceForBaseCategory;
    }

    @NotNull
    public Map<ClientPriceCategory, BigDecimal> getPricesForCategories() {
        return pricesForCategories;
    }
}
