/*
 * Pairs a store with a product as a value key, equal by both parts, for hash-based balance and
 * movement tables. FUNCTION_PRODUCT lets Guava-based code take the product out of a key.
 */
package resto.back.reports;

import com.google.common.base.Function;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.back.store.Store;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/** A product in a store: the key of balances and movements. */
@DataClass
public final class StoreProductPair {
    /**
     * A Guava Function form of getProduct, for APIs that take a Function.
     */
    public static final Function<StoreProductPair, Product> FUNCTION_PRODUCT = StoreProductPair::getProduct;

    private final Store store;
    private final Product product;

    /**
     * Only the data-class machinery uses this constructor; it leaves both parts null, which the
     * public constructor does not allow.
     */
    @ConstructorWithoutArgs
    private StoreProductPair() {
        store = null;
        product = null;
    }

    /**
     * Both parts are marked not null. equals and hashCode still use Objects helpers, so a pair
     * rebuilt with nulls compares without failing.
     */
    public StoreProductPair(@NotNull Store store, @NotNull Product product) {
        this.store = store;
        this.product = product;
    }

    public Store getStore() {
        return store;
    }

    public Product getProduct() {
        return product;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because the class is final, instanceof cannot admit a subclass whose equals would break
        // symmetry.
        if (!(o instanceof StoreProductPair)) {
            return false;
        }
        StoreProductPair that = (StoreProductPair) o;
        // The store and the product must both be equal; the same product in two stores gives two
        // keys.
        return Objects.equals(store, that.store) && Objects.equals(product, that.product);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, which a HashMap key needs.
        return Objects.hash(store, product);
    }

    @Override
    public String toString() {
        // Prints as store/product, using each part's own toString.
        return store + "/" + product;
    }
}
