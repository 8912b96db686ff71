/*
 * Holds the preliminary cooked products settings as a data class: the grid column count, the
 * product list, whether the cashier sees cooked-product counts, and a target account. Both
 * constructors start from a four-column grid and an empty product list. The full constructor and
 * every setter then store exactly what they are given, with no persistence calls of their own.
 */
package resto.front.setup;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

import resto.back.accounting.Account;
import resto.back.store.Product;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Updatable;

@DataClassEntityField
public class PreliminaryCookedProductsSettings {
    /**
     * The annotated default of 4 matches the value both constructors assign before any argument is
     * applied.
     */
    @Updatable
    @DefaultNumber(4)
    private int productsGridColumnsCount;

    /**
     * Must not be null; the getter hands back this same list, so edits to the returned list change
     * these settings directly.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<Product> products;

    @Updatable
    @DefaultBool(false)
    private boolean showCookedProductsCountForCashier;

    /**
     * May be null, which is also its declared default; it is stored through the custom Hibernate
     * type named here.
     */
    @Updatable
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    private Account accountTo;

    public PreliminaryCookedProductsSettings() {
        this.productsGridColumnsCount = 4;
        this.products = new ArrayList<>();
    }

    public PreliminaryCookedProductsSettings(int productsGridColumnsCount,
                                             @org.jetbrains.annotations.NotNull List<Product> products,
                                             boolean showCookedProductsCountForCashier,
                                             Account accountTo) {
        this.productsGridColumnsCount = 4;
        this.products = new ArrayList<>();

        // The argument values replace the defaults set just above, and the column count is neither
        // checked nor clamped, so zero or negative values are kept as given.
        this.productsGridColumnsCount = productsGridColumnsCount;
        this.products = products;
        this.showCookedProductsCountForCashier = showCookedProductsCountForCashier;
        this.accountTo = accountTo;
    }

    public int getProductsGridColumnsCount() {
        return productsGridColumnsCount;
    }

    public void setProductsGridColumnsCount(int productsGridColumnsCount) {
        this.productsGridColumnsCount = productsGridColumnsCount;
    }

    @org.jetbrains.annotations.NotNull
    public List<Product> getProducts() {
        return products;
    }

    public void setProducts(@org.jetbrains.annotations.NotNull List<Product> products) {
        this.products = products;
    }

    public boolean isShowCookedProductsCountForCashier() {
        return showCookedProductsCountForCashier;
    }

    public void setShowCookedProductsCountForCashier(boolean showCookedProductsCountForCashier) {
        this.showCookedProductsCountForCashier = showCookedProductsCountForCashier;
    }

    public Account getAccountTo() {
        return accountTo;
    }

    public void setAccountTo(Account accountTo) {
        this.accountTo = accountTo;
    }
}
