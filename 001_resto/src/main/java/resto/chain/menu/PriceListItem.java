/*
 * Stores one persisted price-list row. The constructor builds it from a menu change document: it
 * takes the document's id, number, schedule and end date, and the department, product, size,
 * prices and flags passed in. getKey places the row in a time series. Scheduled rows get a
 * separate series per document, and all-day rows share one series per department and product size.
 * The time-table methods move the row's end within dateToLimit. The creation info also serves as
 * the modified info.
 */
package resto.chain.menu;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embedded;
import javax.persistence.Entity;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.CachedSwitchable;
import resto.back.pricing.ClientPriceCategory;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.ProductSizeKey;
import resto.back.store.TaxCategory;
import resto.back.timetable.KeyedTimeTableItem;
import resto.back.timetable.TimeTableItem;
import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.EntityUtil;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.time.PeriodScheduleInfo;
import resto.validate.ValidationInfo;

/**
 * A row of the price list: how a product (size) is sold in a department from a date on, as a
 * processed menu change document set it. The rows of one {@link PriceListItemKey} follow each
 * other in time (see {@link resto.chain.menu.dao.PriceListTable}).
 */
@Entity
@Access(AccessType.FIELD)
@DataClass
@TableIndexes({
        @TableIndex(columnNames = {"department", "product"}),
        @TableIndex(columnNames = "documentId"),
        @TableIndex(columnNames = {"dateFrom", "dateTo"})
})
public class PriceListItem extends resto.db.Entity implements KeyedTimeTableItem<PriceListItemKey> {
    // Typed names of persisted fields, for building queries. Each string equals the name of the
    // field it stands for.
    public static final Property<DepartmentEntity> DEPARTMENT = new Property<>("department");
    public static final Property<Guid> DOCUMENT_ID = new Property<>("documentId");
    public static final Property<Product> PRODUCT = new Property<>("product");

    // The source document's id. For a scheduled row, getKey also uses it to split the row into
    // that document's own series.
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid documentId;
    private String documentNumber;
    // Taken from the document. A non-null value is what makes isScheduled true.
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "PriceListItem"), @Parameter(name = "fieldName", value = "schedule")})
    @Nullable
    private PeriodScheduleInfo schedule;
    // Start of the row's validity. It is set by the constructor and by setDateFrom.
    private Date dateFrom;
    // Starts at the document's end date. Later it can only be set to a date no later than
    // dateToLimit through extendDateTo, or to any date through setDateTo.
    private Date dateTo;
    /** The end of the document the row comes from: the row never lasts longer. */
    private Date dateToLimit;
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private DepartmentEntity department;
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Product product;
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private ProductSize productSize;
    /** The base price; null when only categories have prices. */
    @Nullable
    private BigDecimal price;
    private boolean included;
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "PriceListItem"), @Parameter(name = "fieldName", value = "pricesForCategories")})
    private Map<ClientPriceCategory, BigDecimal> pricesForCategories;
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "PriceListItem"), @Parameter(name = "fieldName", value = "includeForCategories")})
    private Map<ClientPriceCategory, Boolean> includeForCategories;
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "PriceListItem"), @Parameter(name = "fieldName", value = "taxCategory")})
    private CachedSwitchable<TaxCategory> taxCategory;
    private boolean dishOfDay;
    private boolean flyerProgram;
    @Embedded
    private OperationInfo createdInfo;

    @ConstructorWithoutArgs
    protected PriceListItem() {
    }

    public PriceListItem(@NotNull TreeMenuChangeDocument document, @NotNull Date dateFrom, @NotNull DepartmentEntity department,
                         @NotNull Product product, @Nullable ProductSize productSize, @Nullable BigDecimal price, boolean included,
                         @NotNull Map<ClientPriceCategory, BigDecimal> pricesForCategories,
                         @NotNull Map<ClientPriceCategory, Boolean> includeForCategories,
                         @NotNull CachedSwitchable<TaxCategory> taxCategory, boolean dishOfDay, boolean flyerProgram) {
        // Each row gets a fresh id, so recreating a row never reuses an old id.
        super(Guid.next());
        this.documentId = document.getId();
        this.documentNumber = document.getDocumentNumber();
        this.schedule = document.getSchedule();
        // Both bounds go through DateUtils.copyDateNotNull, as the setters do. The row starts out
        // lasting to the document's end.
        this.dateFrom = DateUtils.copyDateNotNull(dateFrom);
        this.dateTo = DateUtils.copyDateNotNull(document.getDateTo());
        // Fixes the cap for extendDateTo at the document's end, whatever setDateTo does to dateTo
        // later.
        this.dateToLimit = this.dateTo;
        this.department = department;
        this.product = product;
        this.productSize = productSize;
        this.price = price;
        this.included = included;
        // The maps are copied into new HashMaps. Later edits to the caller's maps leave the row
        // unchanged, and copyWithoutDeletedCategories can remove keys.
        this.pricesForCategories = new HashMap<>(pricesForCategories);
        this.includeForCategories = new HashMap<>(includeForCategories);
        this.taxCategory = taxCategory;
        this.dishOfDay = dishOfDay;
        this.flyerProgram = flyerProgram;
        // Records the session's operation date and user at construction time.
        this.createdInfo = new OperationInfo(TerminalSessionImpl.getOpDate(), TerminalSessionImpl.getUserSafe());
    }

    @NotNull
    @Override
    public PriceListItemKey getKey() {
        // Scheduled rows put their document id into the key, and all-day rows put null. Example:
        // all-day rows for soup in department A from documents 1 and 2 share one key and follow
        // each other in time. Scheduled rows from documents 3 and 4 get two separate keys.
        return new PriceListItemKey(department, product, productSize, isScheduled() ? documentId : null);
    }

    /** A copy whose category prices leave out the deleted categories. */
    @NotNull
    public PriceListItem copyWithoutDeletedCategories() {
        // Removing keys through keySet() drops the whole entries from the clone's maps. Entries
        // whose category reports isDeleted go.
        PriceListItem copy = EntityUtil.deepClone(this);
        copy.pricesForCategories.keySet().removeIf(ClientPriceCategory::isDeleted);
        copy.includeForCategories.keySet().removeIf(ClientPriceCategory::isDeleted);
        return copy;
    }

    public Guid getDocumentId() {
        return documentId;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    @Nullable
    public PeriodScheduleInfo getSchedule() {
        return schedule;
    }

    public boolean isScheduled() {
        return schedule != null;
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

    @NotNull
    public ProductSizeKey getProductSizeKey() {
        // The product and the optional size combined; a null size is allowed.
        return ProductSizeKey.of(product, productSize);
    }

    @Nullable
    public BigDecimal getPrice() {
        return price;
    }

    public boolean isIncluded() {
        return included;
    }

    @NotNull
    public Map<ClientPriceCategory, BigDecimal> getPricesForCategories() {
        return pricesForCategories;
    }

    @NotNull
    public Map<ClientPriceCategory, Boolean> getIncludeForCategories() {
        return includeForCategories;
    }

    @NotNull
    public CachedSwitchable<TaxCategory> getTaxCategory() {
        return taxCategory;
    }

    public boolean isDishOfDay() {
        return dishOfDay;
    }

    public boolean isFlyerProgram() {
        return flyerProgram;
    }

    @NotNull
    @Override
    public Date getDateFrom() {
        return dateFrom;
    }

    @Override
    public void setDateFrom(@NotNull Date dateFrom) {
        this.dateFrom = DateUtils.copyDateNotNull(dateFrom);
    }

    @NotNull
    @Override
    public Date getDateTo() {
        return dateTo;
    }

    @Override
    public void setDateTo(@NotNull Date dateTo) {
        this.dateTo = DateUtils.copyDateNotNull(dateTo);
    }

    @NotNull
    @Override
    public Date getDateToLimit() {
        return dateToLimit;
    }

    @Override
    public void extendDateTo(@NotNull Date newDateTo) {
        // Takes the earlier of the requested date and dateToLimit. Any earlier date is accepted,
        // so this can also shorten the row. Example: limit 31 March, request 15 April, result 31
        // March. Request 10 March, result 10 March. A request equal to the limit gives the limit.
        setDateTo(newDateTo.before(dateToLimit) ? newDateTo : dateToLimit);
    }

    @NotNull
    @Override
    public DateInterval getDateInterval() {
        // A new interval from the current bounds on every call. Later changes to the dates are not
        // reflected in intervals already returned.
        return new DateInterval(dateFrom, dateTo);
    }

    @Override
    public OperationInfo getCreatedInfo() {
        return createdInfo;
    }

    public void setCreatedInfo(OperationInfo createdInfo) {
        // getModifiedInfo returns the same field, so this changes both values.
        this.createdInfo = createdInfo;
    }

    /** Rows are replaced, never edited, so a row's last change is its creation. */
    @Override
    public OperationInfo getModifiedInfo() {
        return createdInfo;
    }

    @Override
    public void validate(@NotNull ValidationInfo info) {
        // Delegates the check of this row's date bounds to the shared time-table rule.
        TimeTableItem.validateDates(this, info);
    }

    @Override
    protected String toStringOverride() {
        // The text includes the key, and so the schedule's document for a scheduled row, plus the
        // start and the document number.
        return "PriceListItem(" + getKey() + " from " + DateUtils.DATETIME_FORMAT.format(dateFrom)
                + ", document " + documentNumber + ")";
    }
}
