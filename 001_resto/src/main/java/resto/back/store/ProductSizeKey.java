/*
 * Pairs a product with an optional size as an immutable value for use as a key. Equality and hash
 * both come from the two parts, so equal keys hash alike. Instances come from of; the no-argument
 * constructor exists for the data layer and leaves both parts null.
 */
package resto.back.store;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/** A product in one size (null: no size); a value key. */
@DataClass
public final class ProductSizeKey {
    private final Product product;
    @Nullable
    private final ProductSize productSize;

    @ConstructorWithoutArgs
    private ProductSizeKey() {
        product = null;
        productSize = null;
    }

    private ProductSizeKey(@NotNull Product product, @Nullable ProductSize productSize) {
        this.product = product;
        this.productSize = productSize;
    }

    @NotNull
    public static ProductSizeKey of(@NotNull Product product, @Nullable ProductSize productSize) {
        return new ProductSizeKey(product, productSize);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProductSizeKey)) {
            return false;
        }
        ProductSizeKey that = (ProductSizeKey) o;
        // Objects.equals lets a null size match only another null size, so a product's no-size key
        // differs from each of its sized keys.
        return Objects.equals(product, that.product) && Objects.equals(productSize, that.productSize);
    }

    @Override
    public int hashCode() {
        return Objects.hash(product, productSize);
    }

    @Override
    public String toString() {
        // The no-size key prints its size part as null.
        return product + "/" + productSize;
    }
}
