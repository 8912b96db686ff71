package resto.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.store.NutritionComponent;
import resto.back.store.NutritionValue;
import resto.back.store.Product;
import resto.back.store.ProductScale;
import resto.back.store.ProductSize;
import resto.back.store.ProductSizeConstants;
import resto.back.store.TaxCategory;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;

/** Product rules shared by the store, the menu and the sales processing. */
public final class ProductHelper {
    private ProductHelper() {
    }

    /** Marks changed the products of the category, so that clients get them again (with the new rate). */
    public static void bumpProductsRevision(@NotNull TaxCategory taxCategory) {
        for (Product product : RestoServiceLocator.get(EntityManager.class).getAllCopy(Product.class)) {
            if (taxCategory.equals(product.getTaxCategory())) {
                product.updating();
                product.update();
            }
        }
    }

    /** The not deleted sizes of the product's active scale; none without a scale. */
    @NotNull
    public static Collection<ProductSize> getActiveProductSizes(@NotNull Product product) {
        ProductScale scale = product.getProductScaleActive();
        if (scale == null) {
            return Collections.emptyList();
        }
        return scale.getProductSizes().stream().filter(size -> !size.isDeleted()).collect(Collectors.toList());
    }

    /**
     * The amount factor of the size for the product: the default factor without a size, else the
     * product's own factor of the size. A sold amount in a size the product has no factor for is an
     * error (the context tells where); a zero amount needs no factor.
     */
    @NotNull
    public static BigDecimal getProductSizeFactor(@NotNull Product product, @Nullable ProductSize productSize,
                                                  @NotNull BigDecimal amount, @NotNull String context) {
        if (Objects.equals(productSize, ProductSizeConstants.DEFAULT_PRODUCT_SIZE)) {
            return ProductSizeConstants.DEFAULT_AMOUNT_FACTOR;
        }
        BigDecimal factor = product.getProductSizeFactors().get(productSize);
        if (factor != null) {
            return factor;
        }
        if (amount.signum() == 0) {
            return ProductSizeConstants.DEFAULT_AMOUNT_FACTOR;
        }
        throw RestoException.format("Product %s has no amount factor for size %s %s", product, productSize, context);
    }

    /** Puts back the size factors the incoming product lacks but the stored one has. */
    public static void restoreMissingFactors(@NotNull Product product, @Nullable Product originalProduct) {
        if (originalProduct != null) {
            originalProduct.getProductSizeFactors().forEach(product.getProductSizeFactors()::putIfAbsent);
        }
    }

    /**
     * The nutrition value of the product for the department and size: the department's own one,
     * else the common one (for all departments); null when the product has neither.
     */
    @Nullable
    public static NutritionValue tryFindNutritionValue(@NotNull Product product, @Nullable DepartmentEntity department,
                                                       @Nullable ProductSize productSize) {
        NutritionValue common = null;
        for (NutritionValue value : product.getNutritionValues()) {
            if (!Objects.equals(value.getProductSize(), productSize)) {
                continue;
            }
            if (value.getDepartments() == null) {
                common = value;
            } else if (department != null && value.getDepartments().contains(department)) {
                return value;
            }
        }
        return common;
    }

    @NotNull
    public static NutritionComponent getProteinComponent() {
        return NutritionComponent.PROTEIN;
    }

    @NotNull
    public static NutritionComponent getFatComponent() {
        return NutritionComponent.FAT;
    }

    @NotNull
    public static NutritionComponent getCarbohydrateComponent() {
        return NutritionComponent.CARBOHYDRATE;
    }
}
