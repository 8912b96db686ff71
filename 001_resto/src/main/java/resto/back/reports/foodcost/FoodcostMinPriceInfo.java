/*
 * Describes one known price of a product: its supplier and supplier's product when known, the
 * price, an optional container and the date. It can come from an incoming invoice item, a supplier
 * price list item or an independent price list item. The three source constructors pass on to the
 * two field constructors, and an independent list leaves supplier and supplier product null.
 * getPricePerUnit turns a per-container price into a price per main unit. equals compares every
 * field, and hashCode uses only product and supplier.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Container;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.Product;
import resto.back.store.pricelist.IndependentPriceList;
import resto.back.store.pricelist.IndependentPriceListItem;
import resto.back.store.pricelist.SupplierPriceList;
import resto.back.store.pricelist.SupplierPriceListItem;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

@DataClass
public class FoodcostMinPriceInfo implements SupplierPrice {
	@NotNull
	private final Product product;

	@Nullable
	private final Product supplierProduct;

	/**
	 * Null for prices from an independent price list, which names no supplier.
	 */
	@Nullable
	private final User supplier;

	@NotNull
	@javax.validation.constraints.NotNull
	private final BigDecimal price;

	/**
	 * Identifies one of the product's containers; null means the price is already per main unit.
	 */
	@Nullable
	private final Guid containerId;

	@NotNull
	@javax.validation.constraints.NotNull
	private final Date date;

	/**
	 * Set by the caller, so the source constructors do not derive it from the kind of source they
	 * are given.
	 */
	private final boolean isFromInvoice;

	@ConstructorWithoutArgs
	protected FoodcostMinPriceInfo() {
		product = null;
		supplierProduct = null;
		supplier = null;
		price = null;
		containerId = null;
		date = null;
		isFromInvoice = false;
	}

	public FoodcostMinPriceInfo(
		@NotNull Product product,
		@Nullable Product supplierProduct,
		@Nullable User supplier,
		@NotNull BigDecimal price,
		@Nullable Guid containerId,
		@NotNull Date date,
		boolean isFromInvoice
	) {
		this.product = product;
		this.supplierProduct = supplierProduct;
		this.supplier = supplier;
		this.price = price;
		this.containerId = containerId;
		this.date = DateUtils.copyDate(date);
		this.isFromInvoice = isFromInvoice;
	}

	public FoodcostMinPriceInfo(
		@NotNull Product product,
		@NotNull BigDecimal price,
		@Nullable Guid containerId,
		@NotNull Date date,
		boolean isFromInvoice) {
		this.product = product;
		this.price = price;
		this.containerId = containerId;
		this.date = DateUtils.copyDate(date);
		this.isFromInvoice = isFromInvoice;
		this.supplierProduct = null;
		this.supplier = null;
	}

	/**
	 * Supplier and date come from the item's invoice, and the date used is its incoming date.
	 */
	public FoodcostMinPriceInfo(@NotNull IncomingInvoiceItem item, boolean isFromInvoice) {
		this(item.getProduct(), item.getSupplierProduct(), item.getInvoice().getSupplier(), item.getPrice(), item.getContainerId(), item.getInvoice().getDateIncoming(), isFromInvoice);
	}

	/**
	 * The list supplies the supplier and its start date, while the item supplies the products,
	 * cost price and container.
	 */
	public FoodcostMinPriceInfo(@NotNull SupplierPriceList list, @NotNull SupplierPriceListItem item, boolean isFromInvoice) {
		this(item.getNativeProduct(), item.getSupplierProduct(), list.getSupplier(), item.getCostPrice(), item.getContainerId(), list.getDateFrom(), isFromInvoice);
	}

	/**
	 * Uses the constructor without supplier fields, so both supplier and supplier product stay
	 * null.
	 */
	public FoodcostMinPriceInfo(@NotNull IndependentPriceList list, @NotNull IndependentPriceListItem item, boolean isFromInvoice) {
		this(item.getNativeProduct(), item.getCostPrice(), item.getContainerId(), list.getDateFrom(), isFromInvoice);
	}

	@NotNull
	public Product getProduct() {
		return product;
	}

	@Nullable
	public Product getSupplierProduct() {
		return supplierProduct;
	}

	@Nullable
	@Override
	public User getSupplier() {
		return supplier;
	}

	@NotNull
	public Date getDate() {
		return date;
	}

	public boolean isFromInvoice() {
		return isFromInvoice;
	}

	@Override
	@NotNull
	public BigDecimal getPricePerUnit() {
		//Цена за фасовку пересчитывается на основную единицу, если фасовка найдена и её количество не нулевое
		final Container container = containerId == null ? null : product.getContainerById(containerId);
		return container == null || DecimalUtils.areEqual(container.getCount(), BigDecimal.ZERO)
				? price
				: DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(price, container.getCount());
	}

	@Override
	public boolean equals(Object o) {
		if(this == o)
			return true;
		if(o == null || getClass() != o.getClass())
			return false;

		FoodcostMinPriceInfo that = (FoodcostMinPriceInfo)o;

		if(isFromInvoice != that.isFromInvoice)
			return false;
		if(!product.equals(that.product))
			return false;
		if(supplierProduct != null ? !supplierProduct.equals(that.supplierProduct) : that.supplierProduct != null)
			return false;
		if(supplier != null ? !supplier.equals(that.supplier) : that.supplier != null)
			return false;
		// Prices are compared with DecimalUtils.areEqual instead of BigDecimal.equals.
		if(!DecimalUtils.areEqual(price, that.price))
			return false;
		if(containerId != null ? !containerId.equals(that.containerId) : that.containerId != null)
			return false;
		return date.equals(that.date);
	}

	@Override
	public int hashCode() {
		// Hashes only product and supplier. Objects that are equal share both of these, so the
		// hash stays consistent with equals.
		int result = product.hashCode();
		result = 31 * result + (supplier != null ? supplier.hashCode() : 0);
		return result;
	}
}
