/*
 * A mutable holder that a product keeps as a field. The setters replace the references they are
 * given, and the getters hand back the same objects. Energy starts at zero, and the components
 * start as an empty map, not a zero-filled one, so a component can be absent.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultNull;

/** The energy (kcal) and components of 100 g of a product in some departments and one size. */
@DataClassEntityField
public class NutritionValue {
    /** Null: every department. */
    @DefaultNull
    @Nullable
    private Set<DepartmentEntity> departments;

    /**
     * The size this value applies to; it may be null.
     */
    @DefaultNull
    @Nullable
    private ProductSize productSize;

    @NotNull
    private BigDecimal energyAmount = BigDecimal.ZERO;

    /**
     * Starts empty; newCommonComponentsZeroMap gives one with every component at zero.
     */
    @NotNull
    private Map<NutritionComponent, BigDecimal> nutritionComponents = NutritionComponent.newEmptyComponentsMap();

    @ConstructorWithoutArgs
    protected NutritionValue() {
    }

    /** A value with no energy and no components yet. */
    public NutritionValue(@Nullable Set<DepartmentEntity> departments, @Nullable ProductSize productSize) {
        this.departments = departments;
        this.productSize = productSize;
    }

    public NutritionValue(@Nullable Set<DepartmentEntity> departments, @Nullable ProductSize productSize,
                          @NotNull BigDecimal energyAmount, @NotNull Map<NutritionComponent, BigDecimal> nutritionComponents) {
        // Departments and size are set first, then the given map is stored as the same reference,
        // not a copy.
        this(departments, productSize);
        this.energyAmount = energyAmount;
        this.nutritionComponents = nutritionComponents;
    }

    @Nullable
    public Set<DepartmentEntity> getDepartments() {
        return departments;
    }

    public void setDepartments(@Nullable Set<DepartmentEntity> departments) {
        this.departments = departments;
    }

    @Nullable
    public ProductSize getProductSize() {
        return productSize;
    }

    public void setProductSize(@Nullable ProductSize productSize) {
        this.productSize = productSize;
    }

    @NotNull
    public BigDecimal getEnergyAmount() {
        return energyAmount;
    }

    public void setEnergyAmount(@NotNull BigDecimal energyAmount) {
        this.energyAmount = energyAmount;
    }

    @NotNull
    public Map<NutritionComponent, BigDecimal> getNutritionComponents() {
        // Returns the stored map itself, so changes made through it change this value.
        return nutritionComponents;
    }

    public void setNutritionComponents(@NotNull Map<NutritionComponent, BigDecimal> nutritionComponents) {
        // Takes the map as given; it is not copied.
        this.nutritionComponents = nutritionComponents;
    }

    @Override
    public String toString() {
        // Shows departments, size, energy in kcal and the components map.
        return String.format("NutritionValue{%s, %s, %s kcal, %s}", departments, productSize, energyAmount, nutritionComponents);
    }
}
