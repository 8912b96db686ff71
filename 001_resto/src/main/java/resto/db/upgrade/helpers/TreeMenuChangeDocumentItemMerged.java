package resto.db.upgrade.helpers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;

/**
 * A tree menu change document item as a merge key: two items are equal when everything but their
 * id and departments is equal, so equal items merge into one item for all their departments. The
 * type parameters are the departments, product, size, tax category, cooking place type and price
 * category, as entities or as ids.
 */
public abstract class TreeMenuChangeDocumentItemMerged<D, P, S, T, C, K> {
    @Nullable
    protected final Guid id;
    @NotNull
    protected final List<D> departments;
    private final P product;
    private final S productSize;
    private final boolean including;
    @Nullable
    private final BigDecimal newPrice;
    private final T taxCategory;
    private final boolean taxCategoryEnabled;
    private final C cookingPlaceType;
    private final boolean dishOfDay;
    private final boolean flyerProgram;
    @NotNull
    private final Map<K, BigDecimal> pricesForCategories;
    @NotNull
    private final Map<K, Boolean> includeForCategories;
    @Nullable
    private final Guid containerId;

    protected TreeMenuChangeDocumentItemMerged(@Nullable Guid id, @NotNull Collection<D> departments, P product, S productSize,
                                               boolean including, @Nullable BigDecimal newPrice, T taxCategory, boolean taxCategoryEnabled,
                                               C cookingPlaceType, boolean dishOfDay, boolean flyerProgram,
                                               @NotNull Map<K, BigDecimal> pricesForCategories, @NotNull Map<K, Boolean> includeForCategories,
                                               @Nullable Guid containerId) {
        this.id = id;
        this.departments = new ArrayList<>(departments);
        this.product = product;
        this.productSize = productSize;
        this.including = including;
        // Prices are compared by value: 100 and 100.000000000 are the same price.
        this.newPrice = newPrice == null ? null : newPrice.stripTrailingZeros();
        this.taxCategory = taxCategory;
        this.taxCategoryEnabled = taxCategoryEnabled;
        this.cookingPlaceType = cookingPlaceType;
        this.dishOfDay = dishOfDay;
        this.flyerProgram = flyerProgram;
        this.pricesForCategories = new HashMap<>();
        pricesForCategories.forEach((k, price) -> this.pricesForCategories.put(k, price == null ? null : price.stripTrailingZeros()));
        this.includeForCategories = includeForCategories;
        this.containerId = containerId;
    }

    /** The departments gathered so far; merging adds those of the equal items. */
    @NotNull
    public List<D> getDepartments() {
        return departments;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TreeMenuChangeDocumentItemMerged<?, ?, ?, ?, ?, ?> that = (TreeMenuChangeDocumentItemMerged<?, ?, ?, ?, ?, ?>) o;
        return including == that.including && taxCategoryEnabled == that.taxCategoryEnabled && dishOfDay == that.dishOfDay
                && flyerProgram == that.flyerProgram && Objects.equals(product, that.product)
                && Objects.equals(productSize, that.productSize) && Objects.equals(newPrice, that.newPrice)
                && Objects.equals(taxCategory, that.taxCategory) && Objects.equals(cookingPlaceType, that.cookingPlaceType)
                && pricesForCategories.equals(that.pricesForCategories) && includeForCategories.equals(that.includeForCategories)
                && Objects.equals(containerId, that.containerId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(product, productSize, including, newPrice, taxCategory, taxCategoryEnabled, cookingPlaceType,
                dishOfDay, flyerProgram, pricesForCategories, includeForCategories, containerId);
    }
}
