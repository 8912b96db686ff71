/*
 * Acts as a value key: two keys are equal when the product, the size (both null counts as equal)
 * and the department set all match, and the hash uses the same three fields. The constructor
 * copies the departments, so later changes to the caller's set cannot change a key already stored
 * in a map or set.
 */
package resto.chain.menu;

import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.chain.corporation.DepartmentEntity;

/** What an item of a menu change document is about: a product (size) in a set of departments. Unique within a document. */
public final class TreeMenuChangeDocumentItemKey {
    @NotNull
    private final Product product;
    @Nullable
    private final ProductSize productSize;
    @NotNull
    private final Set<DepartmentEntity> departments;

    TreeMenuChangeDocumentItemKey(@NotNull Product product, @Nullable ProductSize productSize, @NotNull Set<DepartmentEntity> departments) {
        this.product = product;
        this.productSize = productSize;
        // Set.copyOf makes an unmodifiable copy and throws on a null set or a null department.
        this.departments = Set.copyOf(departments);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TreeMenuChangeDocumentItemKey)) {
            return false;
        }
        TreeMenuChangeDocumentItemKey that = (TreeMenuChangeDocumentItemKey) o;
        // Set equality ignores order, so departments {A, B} and {B, A} give equal keys.
        return product.equals(that.product) && Objects.equals(productSize, that.productSize) && departments.equals(that.departments);
    }

    @Override
    public int hashCode() {
        return Objects.hash(product, productSize, departments);
    }

    @Override
    public String toString() {
        // With no size this prints the product, a space and the department set; with a size, the
        // size comes between them.
        return product + (productSize == null ? "" : " " + productSize) + " " + departments;
    }
}
