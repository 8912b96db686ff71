/*
 * Stores one cached, persisted record that pairs a cooking type with a product kind for cooking
 * and maps each nutrition component to a loss value. The map starts as whatever
 * NutritionComponent.newEmptyComponentsMap returns, so getNutritionComponents never yields null.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/** The losses (percent of each nutrition component) of one kind of product cooked one way. */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ProductCookingExpenses extends PersistedEntity {
    @Updatable
    private CookingType cookingType;

    @Updatable
    private ProductTypeForCooking productType;

    @Updatable
    @NotNull
    private Map<NutritionComponent, BigDecimal> nutritionComponents = NutritionComponent.newEmptyComponentsMap();

    /**
     * The only declared constructor, marked for the loader.
     */
    @ConstructorWithoutArgs
    protected ProductCookingExpenses() {
    }

    public CookingType getCookingType() {
        return cookingType;
    }

    public ProductTypeForCooking getProductType() {
        return productType;
    }

    /**
     * Returns the stored map itself, not a copy, so edits through it change this entity.
     */
    @NotNull
    public Map<NutritionComponent, BigDecimal> getNutritionComponents() {
        return nutritionComponents;
    }
}
