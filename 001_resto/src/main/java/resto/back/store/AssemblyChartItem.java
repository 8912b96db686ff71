/*
 * Persistent entity for one line of an assembly chart: a product with input, middle and output
 * amounts kept by the parent class, a required owning chart, optional department and product-size
 * conditions, three extra input/output amount pairs and a package count and type. Both public
 * constructors leave the chart null, so setChart must run before getChart or getBaseAmount are
 * used. getBaseAmount divides the rounded input amount by the chart's assembled amount. beforeSave
 * applies the assembly-chart rounding strategy to the stored amounts. A missing department
 * condition means the item applies in any department.
 */
package resto.back.store;

import com.google.common.base.Function;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.Updatable;
import resto.db.hibernate.Property;
import resto.utils.DecimalUtils;
import resto.utils.math.MathStrategy;

/**
 * Позиция технологической карты.
 */
@Entity
@Access(value = AccessType.FIELD)
@TableIndexes({
        // Items are indexed first by the owning chart's id column as the clustered index, and
        // separately by product.
        @TableIndex(columnNames = "assemblyChart_id", clustered = true),
        @TableIndex(columnNames = "product")
})
public class AssemblyChartItem extends AbstractProductChartItem {
    // Guava function that maps an item to its product, for use with Guava collection transforms.
    public static final Function<AssemblyChartItem, Product> ITEM_PRODUCT_FUNCTION = item -> item.getProduct();

    // Property paths for queries: the owning chart itself, and its id reached through the
    // association.
    public static final Property<AssemblyChart> ASSEMBLY_CHART = new Property<>("assemblyChart");
    public static final Property<Guid> ASSEMBLY_CHART_ID = new Property<>("assemblyChart.id");

    // Declared not null, yet every constructor here sets it to null; the value only appears once
    // setChart is called.
    @ManyToOne
    @NotNull
    @org.jetbrains.annotations.NotNull
    private AssemblyChart assemblyChart;

    /**
     * Условия по подразделениям, для которых действует элемент технологической карты.
     */
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "AssemblyChartItem"),
            @Parameter(name = "fieldName", value = "storeSpecification")
    })
    @DefaultNull
    private StoreSpecification storeSpecification;

    /**
     * Размерный признак, для которого действует позиция технологической карты
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private ProductSize productSizeSpecification;

    /** Количество продукта IN. */
    @DefaultNumber(0)
    protected BigDecimal amountIn1;
    /** Количество продукта OUT. */
    @DefaultNumber(0)
    protected BigDecimal amountOut1;

    /** Количество продукта IN. */
    @DefaultNumber(0)
    protected BigDecimal amountIn2;
    /** Количество продукта OUT. */
    @DefaultNumber(0)
    protected BigDecimal amountOut2;

    /** Количество продукта IN. */
    @DefaultNumber(0)
    protected BigDecimal amountIn3;
    /** Количество продукта OUT. */
    @DefaultNumber(0)
    protected BigDecimal amountOut3;

    /** Вес полуфабриката */
    @DefaultNumber(0)
    private BigDecimal packageCount;

    /** Идентификатор фасовки полуфабриката */
    @Updatable
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid packageTypeId;

    // No-argument constructor for the persistence layer; it leaves every field except the chart to
    // its default.
    @ConstructorWithoutArgs(publicInSharp = true)
    protected AssemblyChartItem() {
        super();
        assemblyChart = null;
    }

    // Convenience form: fresh Guid, the default product size, a package count of zero and no
    // package type.
    public AssemblyChartItem(@org.jetbrains.annotations.NotNull Product product, BigDecimal amountIn,
                             BigDecimal amountMiddle, BigDecimal amountOut, int sortWeight) {
        this(Guid.next(), product, ProductSizeConstants.DEFAULT_PRODUCT_SIZE, amountIn, amountMiddle, amountOut,
                sortWeight, BigDecimal.ZERO, null);
    }

    public AssemblyChartItem(Guid id, @org.jetbrains.annotations.NotNull Product product, @Nullable ProductSize productSizeSpecification,
                             BigDecimal amountIn, BigDecimal amountMiddle, BigDecimal amountOut,
                             int sortWeight, BigDecimal packageCount, @Nullable Guid packageTypeId) {
        // The parent constructor takes its amounts in the order out, in, middle, not in the order
        // this constructor receives them, so keep the argument order exactly as written.
        super(id, sortWeight, amountOut, amountIn, product, amountMiddle);
        this.productSizeSpecification = productSizeSpecification;
        this.packageCount = packageCount;
        this.packageTypeId = packageTypeId;
        this.assemblyChart = null;
    }

    /**
     * Возвращает количество продукции из данной позиции на единицу полуфабриката,
     * задаваемого технологической картой позиции.
     * @param math математическая стратегия расчёта
     * @return количество продукции на единицу полуфабриката
     */
    @org.jetbrains.annotations.NotNull
    public BigDecimal getBaseAmount(MathStrategy<BigDecimal> math) {
        // Input is rounded before dividing; for example an amountIn of 0.5 on a chart that
        // assembles 2 units gives 0.25 through the given strategy. The chart must already be set,
        // or this dereference throws.
        return math.divide(DecimalUtils.MATH_ASSEMBLY_CHART_STRATEGY.round(amountIn),
                assemblyChart.getAssembledAmount());
    }

    public void setChart(@org.jetbrains.annotations.NotNull AssemblyChart assemblyChart) {
        this.assemblyChart = assemblyChart;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public AssemblyChart getChart() {
        return assemblyChart;
    }

    /**
     * @return предикат подразделений, в которых возможен расход по данной позиции технологической карты.
     */
    @org.jetbrains.annotations.NotNull
    public SetPredicate<DepartmentEntity> getDepartmentPredicate() {
        // With no condition set, the predicate accepts any department.
        return storeSpecification != null
                ? storeSpecification.getPredicate()
                : SetPredicate.<DepartmentEntity>getAny();
    }

    /**
     * Удовлетворяет ли указанное подразделение условиям размещения позиции технологической карты.
     * @param department проверяемое подразделение
     * @return статус проверки
     */
    public boolean isSatisfiedBy(@Nullable Store department) {
        // With no condition set, every store passes, including a null argument; otherwise the
        // check is left to the specification.
        return storeSpecification == null
                || storeSpecification.isSatisfiedBy(department);
    }

    @Nullable
    public StoreSpecification getStoreSpecification() {
        return storeSpecification;
    }

    public void setStoreSpecification(@Nullable StoreSpecification storeSpecification) {
        this.storeSpecification = storeSpecification;
    }

    @Nullable
    public ProductSize getProductSizeSpecification() {
        return productSizeSpecification;
    }

    public void setProductSizeSpecification(@Nullable ProductSize productSizeSpecification) {
        this.productSizeSpecification = productSizeSpecification;
    }

    // Rounds the main amounts and any extra input amounts with the same strategy getBaseAmount
    // uses; the extra output amounts are left unrounded.
    public void beforeSave() {
        amountIn = DecimalUtils.MATH_ASSEMBLY_CHART_STRATEGY.round(amountIn);
        amountMiddle = DecimalUtils.MATH_ASSEMBLY_CHART_STRATEGY.round(amountMiddle);
        amountOut = DecimalUtils.MATH_ASSEMBLY_CHART_STRATEGY.round(amountOut);
        // The extra input amounts may be null in memory, so each is rounded only when present.
        if (amountIn1 != null) {
            amountIn1 = DecimalUtils.MATH_ASSEMBLY_CHART_STRATEGY.round(amountIn1);
        }
        if (amountIn2 != null) {
            amountIn2 = DecimalUtils.MATH_ASSEMBLY_CHART_STRATEGY.round(amountIn2);
        }
        if (amountIn3 != null) {
            amountIn3 = DecimalUtils.MATH_ASSEMBLY_CHART_STRATEGY.round(amountIn3);
        }
    }

    public BigDecimal getAmountIn1() {
        return amountIn1;
    }

    public void setAmountIn1(BigDecimal amountIn1) {
        this.amountIn1 = amountIn1;
    }

    public BigDecimal getAmountOut1() {
        return amountOut1;
    }

    public void setAmountOut1(BigDecimal amountOut1) {
        this.amountOut1 = amountOut1;
    }

    public BigDecimal getAmountIn2() {
        return amountIn2;
    }

    public void setAmountIn2(BigDecimal amountIn2) {
        this.amountIn2 = amountIn2;
    }

    public BigDecimal getAmountOut2() {
        return amountOut2;
    }

    public void setAmountOut2(BigDecimal amountOut2) {
        this.amountOut2 = amountOut2;
    }

    public BigDecimal getAmountIn3() {
        return amountIn3;
    }

    public void setAmountIn3(BigDecimal amountIn3) {
        this.amountIn3 = amountIn3;
    }

    public BigDecimal getAmountOut3() {
        return amountOut3;
    }

    public void setAmountOut3(BigDecimal amountOut3) {
        this.amountOut3 = amountOut3;
    }

    public BigDecimal getPackageCount() {
        return packageCount;
    }

    public void setPackageCount(BigDecimal packageCount) {
        this.packageCount = packageCount;
    }

    public Guid getPackageTypeId() {
        return packageTypeId;
    }

    public void setPackageTypeId(Guid packageType) {
        this.packageTypeId = packageType;
    }

    // Override from the generic chart type; it casts and delegates, so a chart that is not an
    // AssemblyChart throws ClassCastException.
    @Override
    public void setChart(@org.jetbrains.annotations.NotNull AbstractProductChart chart) {
        setChart((AssemblyChart) chart);
    }
}
