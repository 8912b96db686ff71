/*
 * A read-only report row for one product that pairs its current purchases with another supplier's
 * average price and the economy that supplier could bring. The full constructor takes the product
 * and the figures. The product's group and main unit are taken from the product at that moment,
 * and the getters only hand back what was stored.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.db.ConstructorWithoutArgs;
import resto.db.ConverterProperties;
import resto.db.DataClass;
import resto.front.User;

@DataClass
public class FoodcostCouldSaveRecord {

	/**
	 * All fields are final and the converter is told to make no setters, so a row cannot change
	 * once built.
	 */
	@NotNull
	@ConverterProperties(createField = true, createGetter = true, createSetter = false)
	private final Product product;
	/**
	 * Nullable because it comes from product.getParent(), which may give a product with no group.
	 */
	@Nullable
	@ConverterProperties(createField = true, createGetter = true, createSetter = false)
	private final ProductGroup group;
	@NotNull
	@ConverterProperties(createField = true, createGetter = true, createSetter = false)
	private final MeasureUnit mainUnit;
	/**
	 * Stored as the caller passed it, not copied, so later changes to that set show through
	 * getCurrentSuppliers.
	 */
	@NotNull
	@ConverterProperties(createField = true, createGetter = true, createSetter = false)
	private final Set<User> currentSuppliers;

	@NotNull
	@javax.validation.constraints.NotNull
	@ConverterProperties(createField = true, createGetter = true, createSetter = false)
	private final BigDecimal purchaseAmount;
	
	@NotNull
	@javax.validation.constraints.NotNull
	@ConverterProperties(createField = true, createGetter = true, createSetter = false)
	private final BigDecimal averagePurchasePrice;
	
	@ConverterProperties(createField = true, createGetter = true, createSetter = false)
	@NotNull
	private final User supplier;
	
	@NotNull
	@javax.validation.constraints.NotNull
	@ConverterProperties(createField = true, createGetter = true, createSetter = false)
	private final BigDecimal supplierAveragePrice;
	
	@NotNull
	@javax.validation.constraints.NotNull
	@ConverterProperties(createField = true, createGetter = true, createSetter = false)
	private final BigDecimal possibleEconomy;
	
	@ConstructorWithoutArgs
	protected FoodcostCouldSaveRecord() {
		product = null;
		group = null;
		mainUnit = null;
		currentSuppliers = null;
		purchaseAmount = null;
		averagePurchasePrice = null;
		supplier = null;
		supplierAveragePrice = null;
		possibleEconomy = null;
	}

	/**
	 * Group and main unit are not parameters; they are read from the product here, so a product
	 * that later changes group or unit does not change this row.
	 */
	public FoodcostCouldSaveRecord(@NotNull Product product,
			@NotNull Set<User> currentSuppliers,
			@NotNull BigDecimal purchaseAmount,
			@NotNull BigDecimal averagePurchasePrice,
			@NotNull User supplier,
			@NotNull BigDecimal supplierAveragePrice,
			@NotNull BigDecimal possibleEconomy) {
		super();
		this.product = product;
		this.currentSuppliers = currentSuppliers;
		// A product with no parent leaves group null, which is why getGroup is nullable.
		this.group = product.getParent();
		this.mainUnit = product.getMainUnit();
		this.purchaseAmount = purchaseAmount;
		this.averagePurchasePrice = averagePurchasePrice;
		this.supplier = supplier;
		this.supplierAveragePrice = supplierAveragePrice;
		this.possibleEconomy = possibleEconomy;
	}

	@NotNull
	public Product getProduct() {
		return product;
	}

	@Nullable
	public ProductGroup getGroup() {
		return group;
	}

	@NotNull
	public MeasureUnit getMainUnit() {
		return mainUnit;
	}

	@NotNull
	public BigDecimal getPurchaseAmount() {
		return purchaseAmount;
	}

	@NotNull
	public BigDecimal getAveragePurchasePrice() {
		return averagePurchasePrice;
	}

	@NotNull
	public User getSupplier() {
		return supplier;
	}

	@NotNull
	public BigDecimal getSupplierAveragePrice() {
		return supplierAveragePrice;
	}

	@NotNull
	public BigDecimal getPossibleEconomy() {
		return possibleEconomy;
	}

	@NotNull
	public Set<User> getCurrentSuppliers() {
		return currentSuppliers;
	}
}
