/*
 * Map key that pairs a required department with an optional product category. LocalTax keys its
 * tax percentages by it, and a null category stands for the department-wide value. Equality and
 * hashing cover both fields, so a key built fresh for a lookup matches a stored key with the same
 * department and category.
 */
package resto.back.localTax;

import com.google.common.base.MoreObjects;

import java.util.Objects;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.store.ProductCategory;
import resto.chain.corporation.Department;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.Updatable;

@DataClassEntityField
public class DepartmentProductCategoryKey {

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Department department;

    @Updatable
    @Nullable
    private final ProductCategory productCategory;

    /**
     * Leaves both fields null for framework construction, even though the department is marked
     * NotNull.
     */
    @ConstructorWithoutArgs
    protected DepartmentProductCategoryKey() {
        department = null;
        productCategory = null;
    }

    public DepartmentProductCategoryKey(@org.jetbrains.annotations.NotNull Department department, @Nullable ProductCategory productCategory) {
        this.department = department;
        this.productCategory = productCategory;
    }

    @org.jetbrains.annotations.NotNull
    public Department getDepartment() {
        return department;
    }

    @Nullable
    public ProductCategory getProductCategory() {
        return productCategory;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DepartmentProductCategoryKey that = (DepartmentProductCategoryKey) o;
        // Objects.equals is null-safe, so two keys with the same department and a null category
        // are equal. LocalTax.getEffectivePercent depends on this for its department-wide fallback
        // lookup.
        return Objects.equals(department, that.department) &&
                Objects.equals(productCategory, that.productCategory);
    }

    @Override
    public int hashCode() {
        return Objects.hash(department, productCategory);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("department", department)
                .add("productCategory", productCategory)
                .toString();
    }
}
