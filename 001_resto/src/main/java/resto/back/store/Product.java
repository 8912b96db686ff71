package resto.back.store;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.PriceListItem;
import resto.chain.menu.dao.PriceListTable;
import resto.config.CookingPlaceType;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.Updatable;
import resto.front.ChoiceBinding;
import resto.front.ChoiceBindingRedefinition;
import resto.validate.SimpleValidationInfo;

/** A product: goods, a dish, a modifier, a service, ... */
public class Product extends ProductTreeEntity {
    @Updatable
    @DefaultNull
    @Nullable
    private ProductType type;

    @Updatable
    @DefaultNull
    @Nullable
    private MeasureUnit mainUnit;

    @Updatable
    @DefaultNull
    @Nullable
    private ProductCategory category;

    @Updatable
    @DefaultNull
    @Nullable
    private AccountingCategory accountingCategory;

    /** The packings the product is bought or moved in. */
    @Updatable
    @NotNull
    private List<Container> containers = new ArrayList<>();

    /** The sale price where no menu price is set. */
    @Updatable
    @NotNull
    private BigDecimal defaultSalePrice = BigDecimal.ZERO;

    /** The shelf life in milliseconds; null when the product does not expire. */
    @Updatable
    @DefaultNull
    @Nullable
    private Long expirationDate;

    /** The weight of one main unit in kilograms. */
    @Updatable
    @NotNull
    private BigDecimal unitWeight = BigDecimal.ONE;

    @Updatable
    @DefaultNull
    @Nullable
    private CookingPlaceType placeType;

    @Updatable
    @DefaultNull
    @Nullable
    private CookingType cookingType;

    @Updatable
    @DefaultNull
    @Nullable
    private ProductTypeForCooking productTypeForCooking;

    /** Whether the nutrition values are worked out from the assembly chart. */
    @Updatable
    @DefaultBool(false)
    private boolean nutritionValueAutoCalculated;

    /** Values per 100 g, per department set and size. */
    @Updatable
    @NotNull
    private List<NutritionValue> nutritionValues = new ArrayList<>();

    @Updatable
    @DefaultNull
    @Nullable
    private ProductScale productScale;

    /** The amount factor of each size of the scale (the share of the base portion). */
    @Updatable
    @NotNull
    private Map<ProductSize, BigDecimal> productSizeFactors = new HashMap<>();

    @Updatable
    @DefaultNull
    @Nullable
    private Set<ProductTag> productTags;

    /** The minimal balance kept in each store; a store without one has no minimum. */
    @Updatable
    @NotNull
    private Map<Store, BigDecimal> minimalStoreBalanceLevels = new HashMap<>();

    /** Whether the product is in the menu of a department whose price list says nothing of it. */
    @Updatable
    @DefaultBool(true)
    private boolean defaultIncludedInMenu = true;

    /** Department-specific changes of the modifier schema. */
    @Updatable
    @NotNull
    private List<ChoiceBindingRedefinition> modifierSchemaRedefinitions = new ArrayList<>();

    @ConstructorWithoutArgs
    protected Product() {
    }

    @Override
    public boolean isProduct() {
        return true;
    }

    @Nullable
    public ProductType getType() {
        return type;
    }

    /** An outer product belongs to another business and keeps codes of its own. */
    public boolean isOuter() {
        return type == ProductType.OUTER;
    }

    public boolean mayHaveAssemblyCharts() {
        return type != null && type.mayHaveAssemblyCharts();
    }

    @Nullable
    public MeasureUnit getMainUnit() {
        return mainUnit;
    }

    @Nullable
    public ProductCategory getCategory() {
        return category;
    }

    public void setCategory(@Nullable ProductCategory category) {
        updating();
        this.category = category;
        update();
    }

    @Nullable
    public AccountingCategory getAccountingCategory() {
        return accountingCategory;
    }

    public void setAccountingCategory(@Nullable AccountingCategory accountingCategory) {
        updating();
        this.accountingCategory = accountingCategory;
        update();
    }

    @NotNull
    public List<Container> getContainers() {
        return containers;
    }

    public void setContainers(@NotNull List<Container> containers) {
        updating();
        this.containers = containers;
        update();
    }

    @Nullable
    public Container getContainerById(@Nullable Guid containerId) {
        return containers.stream().filter(c -> c.getId().equals(containerId)).findFirst().orElse(null);
    }

    /** Container numbers must be unique among the not deleted containers of the product. */
    public void validateContainerNums(@NotNull SimpleValidationInfo info) {
        Set<String> nums = new HashSet<>();
        for (Container container : containers) {
            if (!container.isDeleted() && !container.getNum().isEmpty() && !nums.add(container.getNum())) {
                info.error(String.format("Product %s has several containers numbered %s", getName(), container.getNum()));
            }
        }
    }

    @NotNull
    public BigDecimal getDefaultSalePrice() {
        return defaultSalePrice;
    }

    @Nullable
    public Long getExpirationDate() {
        return expirationDate;
    }

    @NotNull
    public BigDecimal getUnitWeight() {
        return unitWeight;
    }

    public void setPlaceType(@Nullable CookingPlaceType placeType) {
        updating();
        this.placeType = placeType;
        update();
    }

    @Nullable
    public CookingType getCookingType() {
        return cookingType;
    }

    public void setCookingType(@Nullable CookingType cookingType) {
        updating();
        this.cookingType = cookingType;
        update();
    }

    @Nullable
    public ProductTypeForCooking getProductTypeForCooking() {
        return productTypeForCooking;
    }

    public boolean isNutritionValueAutoCalculated() {
        return nutritionValueAutoCalculated;
    }

    public void setNutritionValueAutoCalculated(boolean nutritionValueAutoCalculated) {
        updating();
        this.nutritionValueAutoCalculated = nutritionValueAutoCalculated;
        update();
    }

    @NotNull
    public List<NutritionValue> getNutritionValues() {
        return nutritionValues;
    }

    public void setNutritionValues(@NotNull List<NutritionValue> nutritionValues) {
        updating();
        this.nutritionValues = nutritionValues;
        update();
    }

    /** The scale whose sizes the product is sold in; null without one or when the scale is deleted. */
    @Nullable
    public ProductScale getProductScaleActive() {
        return productScale == null || productScale.isDeleted() ? null : productScale;
    }

    @NotNull
    public Map<ProductSize, BigDecimal> getProductSizeFactors() {
        return productSizeFactors;
    }

    @Nullable
    public Set<ProductTag> getProductTags() {
        return productTags;
    }

    public void setProductTags(@Nullable Set<ProductTag> productTags) {
        updating();
        this.productTags = productTags;
        update();
    }

    @Nullable
    public BigDecimal getMinimalStoreBalanceLevelForStore(@NotNull Store store) {
        return minimalStoreBalanceLevels.get(store);
    }

    public void setDefaultIncludedInMenu(boolean defaultIncludedInMenu) {
        updating();
        this.defaultIncludedInMenu = defaultIncludedInMenu;
        update();
    }

    /**
     * Whether the product is in the menu of the department now: as the current price list item of
     * its default size says, else as the product's default.
     */
    public boolean isIncludedInMenu(@NotNull DepartmentEntity department) {
        Map<?, PriceListItem> items = PriceListTable.getInstance().getPriceListItemsBy(new Date(),
                Collections.singleton(department), Collections.singleton(this), false);
        return items.values().stream()
                .filter(item -> Objects.equals(item.getProductSize(), ProductSizeConstants.DEFAULT_PRODUCT_SIZE))
                .findFirst()
                .map(PriceListItem::isIncluded)
                .orElse(defaultIncludedInMenu);
    }

    /** Whether the root group of the product lets the department see it. */
    public boolean isVisibleFor(@Nullable DepartmentEntity department) {
        ProductGroup parent = getParent();
        if (parent == null) {
            return true;
        }
        ProductGroup root = parent.getRootParent() != null ? parent.getRootParent() : parent;
        return root.getVisibilityFilter() == null || root.getVisibilityFilter().apply(department);
    }

    /** A copy of the top-level modifier bindings. */
    @NotNull
    public List<ChoiceBinding> getAllModifiers() {
        return new ArrayList<>(getModifiers());
    }

    public void addModifiers(@NotNull Collection<ChoiceBinding> bindings) {
        updating();
        getModifiers().addAll(bindings);
        update();
    }

    public void removeModifiers(@NotNull Collection<ChoiceBinding> bindings) {
        updating();
        getModifiers().removeAll(bindings);
        update();
    }

    /**
     * Adds the modifier as a child of every binding of the modifier group with the given id, unless
     * it is there already.
     */
    public void addChildModifier(@NotNull ProductTreeEntity modifier, @NotNull Guid parentGuid) {
        updating();
        for (ChoiceBinding binding : getModifiers()) {
            if (binding.getModifier().getId().equals(parentGuid)) {
                List<ChoiceBinding> children = binding.getChildModifiers() == null ? new ArrayList<>() : binding.getChildModifiers();
                if (children.stream().noneMatch(child -> child.getModifier().equals(modifier))) {
                    children.add(new ChoiceBinding(modifier));
                }
                binding.setChildModifiers(children);
            }
        }
        update();
    }

    /** Takes the modifier out of the child bindings of every modifier group of the schema. */
    public void removeChildModifier(@NotNull ProductTreeEntity modifier) {
        updating();
        for (ChoiceBinding binding : getModifiers()) {
            if (binding.getChildModifiers() != null) {
                binding.getChildModifiers().removeIf(child -> child.getModifier().equals(modifier));
            }
        }
        update();
    }

    public void setModifierSchemaRedefinitions(@NotNull List<ChoiceBindingRedefinition> modifierSchemaRedefinitions) {
        updating();
        this.modifierSchemaRedefinitions = modifierSchemaRedefinitions;
        update();
    }
}
