/*
 * Persisted, root-cached local tax with a localizable name. It stores per-department activity
 * flags, an optional order-type filter, per-department and per-category percentages, a posting
 * account, inclusion options and an optional tax category. isEffectivelyActive and
 * getEffectivePercent turn those maps into a yes/no answer and a percent for one department. Every
 * setter places its assignment between updating() and update(), and each setter that takes a map
 * or set stores the passed object itself rather than a copy.
 */
package resto.back.localTax;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.sales.OrderType;
import resto.back.store.ProductCategory;
import resto.back.store.TaxCategory;
import resto.chain.corporation.Department;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.utils.reflect.ReflectionUtil;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@DataClass
public class LocalTax extends LocalizableNamePersistedEntity {

    /**
     * Reflective handles resolved by field name when the class loads. The strings must match the
     * field names declared below.
     */
    private static final Field FIELD_INCLUDE_DISH_VAT_IN_CALCULATION_BASE
            = ReflectionUtil.getDeclaredField(LocalTax.class, "includeDishVatInCalculationBase");
    private static final Field FIELD_INCLUDED_LOCAL_TAXES
            = ReflectionUtil.getDeclaredField(LocalTax.class, "includedLocalTaxes");
    private static final Field FIELD_INCLUDED_IN_PRICE
            = ReflectionUtil.getDeclaredField(LocalTax.class, "includedInPrice");

    /**
     * Package-visible, unmodifiable list of the three fields named RMS-modifiable, in a fixed
     * order: VAT-in-base, included taxes, included-in-price.
     */
    static final List<Field> FIELDS_MODIFIABLE_ON_RMS = Collections.unmodifiableList(Arrays.asList(
            FIELD_INCLUDE_DISH_VAT_IN_CALCULATION_BASE,
            FIELD_INCLUDED_LOCAL_TAXES,
            FIELD_INCLUDED_IN_PRICE
    ));

    /**
     * A department missing from this map counts as inactive.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<Department, Boolean> isActiveByDepartment = new HashMap<>();

    /**
     * Null means no order-type restriction. An empty set makes the tax inactive for every order
     * type.
     */
    @Updatable
    @Nullable
    private Set<OrderType> orderTypes = null;

    /**
     * A key whose category is null holds the department's default percent.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<DepartmentProductCategoryKey, BigDecimal> percentByCategoryByDepartment = new HashMap<>();

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Account account;

    @Updatable
    @DefaultBool(false)
    private boolean includeDishVatInCalculationBase = false;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<LocalTax, Boolean> includedLocalTaxes = new HashMap<>();

    /**
     * With no initializer this starts false, matching the DefaultBool(false) annotation.
     */
    @Updatable
    @DefaultBool(false)
    private boolean includedInPrice;

    @Updatable
    @DefaultNull
    @Nullable
    private TaxCategory taxCategory = null;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected LocalTax() {
        super();
        // The no-arg constructor leaves the NotNull account null.
        this.account = null;
    }

    public LocalTax(@org.jetbrains.annotations.NotNull Guid id,
                    @org.jetbrains.annotations.NotNull String name,
                    @org.jetbrains.annotations.NotNull Account account) {
        super(id, name);
        this.account = account;
    }

    public void setIsActiveByDepartment(@org.jetbrains.annotations.NotNull Map<Department, Boolean> isActiveByDepartment) {
        updating();
        this.isActiveByDepartment = isActiveByDepartment;
        update();
    }

    public boolean isEffectivelyActive(@org.jetbrains.annotations.NotNull Department department, @org.jetbrains.annotations.NotNull OrderType orderType) {
        final boolean result = isActiveByDepartment.getOrDefault(department, false);
        // Example: active for department D and orderTypes = {A}; asking with D and A gives true, D
        // and B gives false, and any department other than D gives false.
        return orderTypes == null ? result : result && orderTypes.contains(orderType);
    }

    public void setOrderTypes(@Nullable Set<OrderType> orderTypes) {
        updating();
        this.orderTypes = orderTypes;
        update();
    }

    @Nullable
    public Set<OrderType> getOrderTypes() {
        return orderTypes;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getEffectivePercent(@org.jetbrains.annotations.NotNull Department department, @Nullable ProductCategory productCategory) {
        // Lookup order is a scan for any key of this department, then the exact key, then the
        // null-category default, then zero. Example with {(D,null)=5, (D,C1)=10}: (D,C1) gives 10,
        // (D,C2) gives 5, and (E,C1) gives 0 without any map lookup. With only (D,C1)=10, (D,C2)
        // gives 0.
        final boolean mapContainsDepartment = percentByCategoryByDepartment.keySet().stream().anyMatch(
                key -> department.equals(key.getDepartment())
        );

        if (!mapContainsDepartment) {
            return BigDecimal.ZERO;
        }

        BigDecimal result = percentByCategoryByDepartment.get(
                new DepartmentProductCategoryKey(department, productCategory));

        if (result == null) {
            result = percentByCategoryByDepartment.get(new DepartmentProductCategoryKey(department, null));
        }

        return result == null ? BigDecimal.ZERO : result;
    }

    @org.jetbrains.annotations.NotNull
    public Map<DepartmentProductCategoryKey, BigDecimal> getPercentByCategoryByDepartment() {
        // Returns the stored map itself, so changes made through it do not go through the
        // updating()/update() pair that the setter uses.
        return percentByCategoryByDepartment;
    }

    public void setPercentByCategoryByDepartment(
            @org.jetbrains.annotations.NotNull Map<DepartmentProductCategoryKey, BigDecimal> percentByCategoryByDepartment) {
        updating();
        this.percentByCategoryByDepartment = percentByCategoryByDepartment;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public Account getAccount() {
        return account;
    }

    public void setAccount(@org.jetbrains.annotations.NotNull Account account) {
        updating();

        this.account = account;

        update();
    }

    public boolean isIncludeDishVatInCalculationBase() {
        return includeDishVatInCalculationBase;
    }

    public void setIncludeDishVatInCalculationBase(boolean includeDishVatInCalculationBase) {
        updating();
        this.includeDishVatInCalculationBase = includeDishVatInCalculationBase;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public Map<LocalTax, Boolean> getIncludedLocalTaxes() {
        // Returns the stored map itself, keyed by other LocalTax instances.
        return includedLocalTaxes;
    }

    public void setIncludedLocalTaxes(@org.jetbrains.annotations.NotNull Map<LocalTax, Boolean> includedLocalTaxes) {
        updating();
        this.includedLocalTaxes = includedLocalTaxes;
        update();
    }

    public boolean isIncludedInPrice() {
        return includedInPrice;
    }

    public void setIncludedInPrice(boolean includedInPrice) {
        updating();
        this.includedInPrice = includedInPrice;
        update();
    }

    @Nullable
    public TaxCategory getTaxCategory() {
        return taxCategory;
    }

    public void setTaxCategory(@Nullable TaxCategory taxCategory) {
        updating();
        this.taxCategory = taxCategory;
        update();
    }
}
