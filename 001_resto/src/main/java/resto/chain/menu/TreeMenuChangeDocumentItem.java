/*
 * Holds one persisted line of a menu change document: a product and optional size, the departments
 * it applies to, the price and inclusion for the base category and for each client category, and
 * the tax, cooking place and flag settings. getPriceListItemKey turns the line into a price-list
 * key for one of its departments, using the document id only when the owning document is
 * scheduled. The document must be set before any key method or validate is called, since they read
 * it. AllFieldsExcludeDepartmentKey packs the line's fields into a merge key.
 */
package resto.chain.menu;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.CachedSwitchable;
import resto.back.documents.DocumentItem;
import resto.back.pricing.ClientPriceCategory;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.TaxCategory;
import resto.chain.corporation.DepartmentEntity;
import resto.config.CookingPlaceType;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.upgrade.helpers.TreeMenuChangeDocumentItemMerged;
import resto.validate.ValidationInfo;

/**
 * A line of a {@link TreeMenuChangeDocument}: how a product (size) is sold, from the document's
 * date, in each department of the line.
 */
@Entity
@Access(AccessType.FIELD)
@TableIndexes(@TableIndex(columnNames = "document_id"))
public class TreeMenuChangeDocumentItem extends resto.db.Entity implements DocumentItem {
    /**
     * The owning document. scheduledDocumentId and validate dereference it.
     */
    @ManyToOne
    private TreeMenuChangeDocument document;

    /**
     * The line's position in the document. setNum allows renumbering.
     */
    private int num;

    /**
     * Stored as an XML-serialized value, not a join table. Starts empty, so setDepartmentIfNull
     * can detect a line without departments.
     */
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "TreeMenuChangeDocumentItem"), @Parameter(name = "fieldName", value = "departments")})
    @NotNull
    private Set<DepartmentEntity> departments = new HashSet<>();

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Product product;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private ProductSize productSize;

    /** Whether the product is in the menu for the base price category. */
    private boolean including;

    @DefaultNull
    @Nullable
    private BigDecimal newPrice;

    /** The tax category the line sets for the product, if enabled. */
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "TreeMenuChangeDocumentItem"), @Parameter(name = "fieldName", value = "taxCategory")})
    @NotNull
    private CachedSwitchable<TaxCategory> taxCategory = CachedSwitchable.disabled(null);

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private CookingPlaceType cookingPlaceType;

    private boolean isDishOfDay;

    private boolean isFlyerProgram;

    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "TreeMenuChangeDocumentItem"), @Parameter(name = "fieldName", value = "pricesForCategories")})
    @NotNull
    private Map<ClientPriceCategory, BigDecimal> pricesForCategories = new HashMap<>();

    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "TreeMenuChangeDocumentItem"), @Parameter(name = "fieldName", value = "includeForCategories")})
    @NotNull
    private Map<ClientPriceCategory, Boolean> includeForCategories = new HashMap<>();

    @ConstructorWithoutArgs
    protected TreeMenuChangeDocumentItem() {
    }

    /** The department set is kept as given. */
    public TreeMenuChangeDocumentItem(@NotNull TreeMenuChangeDocument document, int num, @NotNull Set<DepartmentEntity> departments,
                                      @NotNull Product product, @Nullable ProductSize productSize) {
        super(Guid.next());
        this.document = document;
        this.num = num;
        this.departments = departments;
        this.product = product;
        this.productSize = productSize;
    }

    public TreeMenuChangeDocument getDocument() {
        return document;
    }

    @Override
    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    /** The live department set. */
    @NotNull
    public Set<DepartmentEntity> getDepartments() {
        return departments;
    }

    public void setDepartments(@NotNull Set<DepartmentEntity> departments) {
        // Stores the given set itself, as the constructor does.
        this.departments = departments;
    }

    /** Gives a line without departments the department (a restaurant server's own). */
    public void setDepartmentIfNull(@NotNull DepartmentEntity department) {
        // Adds only to an empty set. Example: with {} the result is {d}; with {a} the set stays
        // {a} and d is ignored. Because the set is live, anyone holding it sees the addition.
        if (departments.isEmpty()) {
            departments.add(department);
        }
    }

    @NotNull
    public Product getProduct() {
        return product;
    }

    @Nullable
    public ProductSize getProductSize() {
        return productSize;
    }

    public boolean isIncluding() {
        return including;
    }

    public void setIncluding(boolean including) {
        this.including = including;
    }

    @Nullable
    public BigDecimal getNewPrice() {
        return newPrice;
    }

    public void setNewPrice(@Nullable BigDecimal newPrice) {
        this.newPrice = newPrice;
    }

    @NotNull
    public CachedSwitchable<TaxCategory> getTaxCategory() {
        return taxCategory;
    }

    public void setTaxCategory(@NotNull CachedSwitchable<TaxCategory> taxCategory) {
        this.taxCategory = taxCategory;
    }

    @Nullable
    public CookingPlaceType getCookingPlaceType() {
        return cookingPlaceType;
    }

    public void setCookingPlaceType(@Nullable CookingPlaceType cookingPlaceType) {
        this.cookingPlaceType = cookingPlaceType;
    }

    public boolean isDishOfDay() {
        return isDishOfDay;
    }

    public boolean isFlyerProgram() {
        return isFlyerProgram;
    }

    @NotNull
    public Map<ClientPriceCategory, BigDecimal> getPricesForCategories() {
        return pricesForCategories;
    }

    public void setPricesForCategories(@NotNull Map<ClientPriceCategory, BigDecimal> pricesForCategories) {
        this.pricesForCategories = pricesForCategories;
    }

    @NotNull
    public Map<ClientPriceCategory, Boolean> getIncludeForCategories() {
        return includeForCategories;
    }

    public void setIncludeForCategories(@NotNull Map<ClientPriceCategory, Boolean> includeForCategories) {
        this.includeForCategories = includeForCategories;
    }

    @NotNull
    public TreeMenuChangeDocumentItemKey getKey() {
        // Built fresh on each call from the current product, size and department set.
        return new TreeMenuChangeDocumentItemKey(product, productSize, departments);
    }

    /** The key of the line's price list row in the department. */
    @NotNull
    public PriceListItemKey getPriceListItemKey(@NotNull DepartmentEntity department) {
        // Matches the key PriceListItem.getKey builds: it carries the document id only for a
        // scheduled document.
        return new PriceListItemKey(department, product, productSize, scheduledDocumentId());
    }

    /** The same key for any size of the product. */
    @NotNull
    public PriceListItemKey getPriceListItemKeyIgnoringSize(@NotNull DepartmentEntity department) {
        // PriceListItemKey.equals compares sizes, so this key equals only keys whose size is null.
        return new PriceListItemKey(department, product, null, scheduledDocumentId());
    }

    @Nullable
    private Guid scheduledDocumentId() {
        // Requires a non-null document.
        return document.isScheduled() ? document.getId() : null;
    }

    /** Prices are never negative. */
    public void validate(@NotNull ValidationInfo info) {
        // The && binds tighter than ||. A null price is skipped, zero passes, and any negative
        // base or category price makes the line fail. Example: newPrice 5 with one category at -1
        // fails; newPrice null with categories {null, 0} passes.
        boolean negative = newPrice != null && newPrice.signum() < 0
                || pricesForCategories.values().stream().anyMatch(price -> price != null && price.signum() < 0);
        if (negative) {
            // At most one error per line, however many prices are negative.
            info.error(String.format("Negative price of %s in %s", product, document));
        }
    }

    @Override
    protected String toStringOverride() {
        // Example shape: the base text, then "#3 Soup Large [Hall]". Without a size, the extra
        // space and size are left out.
        return String.format("%s #%d %s%s %s", super.toStringOverride(), num, product, productSize == null ? "" : " " + productSize, departments);
    }

    /** An item as a merge key: items equal in everything but their departments merge into one. */
    public static class AllFieldsExcludeDepartmentKey
            extends TreeMenuChangeDocumentItemMerged<DepartmentEntity, Product, ProductSize, TaxCategory, CookingPlaceType, ClientPriceCategory> {
        public AllFieldsExcludeDepartmentKey(@NotNull TreeMenuChangeDocumentItem item) {
            // The tax category is unpacked into its raw value and its enabled flag, so both take
            // part. The line's own collections are passed as they are, not copied here. The last
            // argument is null.
            super(item.getId(), item.departments, item.product, item.productSize, item.including, item.newPrice,
                    item.taxCategory.getRaw(), item.taxCategory.isEnabled(), item.cookingPlaceType, item.isDishOfDay,
                    item.isFlyerProgram, item.pricesForCategories, item.includeForCategories, null);
        }
    }
}
