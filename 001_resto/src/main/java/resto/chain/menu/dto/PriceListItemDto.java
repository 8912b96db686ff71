/*
 * Holds the sale values of one price list row, read in the constructor. Later changes to the row's
 * price, flags or inclusion do not reach this object. The two category maps and the tax category
 * are stored as the row's getters return them, without copying here.
 */
package resto.chain.menu.dto;

import java.math.BigDecimal;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.CachedSwitchable;
import resto.back.pricing.ClientPriceCategory;
import resto.back.store.TaxCategory;
import resto.chain.menu.PriceListItem;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/** How a product (size) is sold under a price list: the values of a {@link PriceListItem}. */
@DataClass
public class PriceListItemDto {
    private BigDecimal price;
    private boolean included;
    private Map<ClientPriceCategory, BigDecimal> pricesForCategories;
    private Map<ClientPriceCategory, Boolean> includeForCategories;
    private CachedSwitchable<TaxCategory> taxCategory;
    private boolean dishOfDay;
    private boolean flyerProgram;

    /**
     * Used for reflective creation: the objects are left null and the flags false.
     */
    @ConstructorWithoutArgs
    protected PriceListItemDto() {
    }

    public PriceListItemDto(@NotNull PriceListItem item) {
        this.price = item.getPrice();
        this.included = item.isIncluded();
        this.pricesForCategories = item.getPricesForCategories();
        this.includeForCategories = item.getIncludeForCategories();
        this.taxCategory = item.getTaxCategory();
        this.dishOfDay = item.isDishOfDay();
        this.flyerProgram = item.isFlyerProgram();
    }
}
