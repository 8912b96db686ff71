package resto.chain.menu;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/** One planned state of a product (size) in a department's menu: included or not, and at what price. */
@DataClass
public class MenuChangeField {
    @NotNull
    private DepartmentEntity department;
    @NotNull
    private Product product;
    @Nullable
    private ProductSize productSize;
    /** Null leaves the item out of the menu even when it is marked included. */
    @Nullable
    private BigDecimal price;
    private boolean included;

    @ConstructorWithoutArgs
    protected MenuChangeField() {
    }

    @NotNull
    public DepartmentEntity getDepartment() {
        return department;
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
    public BigDecimal getPrice() {
        return price;
    }

    public boolean isIncluded() {
        return included;
    }
}
