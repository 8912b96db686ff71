/*
 * Persisted base for one line of an invoice-style document: it holds the parent document, store,
 * prices, sums, VAT, discount and actual received quantities. Sums and prices feed each other:
 * setPrice rewrites the sum from price and amount, calcPrice derives a price back from a sum, and
 * the NDS (VAT) getters derive VAT parts from the sum after discount. Values left null in optional
 * fields are read as zero through guardNulls-style getters, while nullable variants expose the raw
 * stored value. Stored sumWithoutNds, when present, takes priority over any computed VAT split.
 */
package resto.back.store;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DecimalUtils;
import resto.validate.SimpleValidationInfo;

/**
 * Позиция документа.
 */
@SuppressWarnings("unchecked")
@MappedSuperclass
@Access(AccessType.FIELD)
@TableIndexes({
        // The clustered index on invoice_id keeps the items of one document physically together,
        // matching lookups of all lines of an invoice.
        @TableIndex(columnNames = {"invoice_id"}, clustered = true),
        @TableIndex(columnNames = {"store"})
})
public abstract class AbstractInvoiceItem<T extends AbstractInvoiceDocument> extends AbstractProductWithUnitDocumentItem implements InvoiceItem {
    // Guava Function that maps an item to its store, for use with Guava collection helpers.
    public final static Function<AbstractInvoiceItem, Store> FUNCTION_STORE = new Function<AbstractInvoiceItem, Store>() {
        @Override
        public Store apply(AbstractInvoiceItem input) {
            return input.getStore();
        }
    };

    // Property descriptors name mapped fields by string; each string must match the field name, so
    // renaming a field means updating its descriptor.
    public final static Property<Store> STORE = new Property<Store>("store");

    public final static ComparableProperty<BigDecimal> SUM = new ComparableProperty<BigDecimal>("sum");
    public final static Property<AbstractInvoiceDocument> INVOICE = new Property<AbstractInvoiceDocument>("invoice");
    public final static ComparableProperty<BigDecimal> DISCOUNT_SUM = new ComparableProperty<BigDecimal>("discountSum");

    /**
     * Приходная накладная (document)
     */
    @ManyToOne
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected T invoice;

    /**
     * Склад (Store)
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Store store;
    /**
     * Код продукта (supplier code)
     */
    @Column(length = 64)
    private String code;

    /**
     * Цена с учетом скидки. Цена, по которой фактически приходует нашу позицию данный склад.
     * То есть цену, которая задана в приходном документе.
     */
    @org.jetbrains.annotations.NotNull
    private BigDecimal price;

    /**
     * Цена без НДС
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal priceWithoutNds;

    /**
     * Единица измерения цены | Price unit
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private MeasureUnit priceUnit;

    /**
     * Сумма, с НДС, без учета закупочной скидки
     */
    @Nullable
    private BigDecimal sum;

    /**
     * Процент НДС, null/0 - без НДС
     */
    @Nullable
    @DefaultNull
    private BigDecimal ndsPercent;

    /**
     * Сумма, без НДС, с учетом закупочной скидки от поставщика.
     */
    @Nullable
    @DefaultNull
    private BigDecimal sumWithoutNds;

    /**
     * Сумма закупочной скидки, с НДС. Фиксированная сумма скидки
     */
    @Nullable
    @DefaultNull
    private BigDecimal discountSum;

    /**
     * Фактический весовой фактор, то есть фактический вес одной единицы
     */
    @Nullable
    @DefaultNull
    private BigDecimal actualUnitWeight;

    /**
     * Фактически полученное количество
     */
    @Nullable
    @DefaultNull
    private BigDecimal actualAmount;

    /**
     * Продукт в обозначении поставщика
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    @DefaultNull
    private Product supplierProduct;

    /**
     * Номер таможенной декларации
     */
    @Nullable
    @DefaultNull
    private String customsDeclarationNumber;

    /**
     * Срок годности
     */
    @Nullable
    @DefaultNull
    private Date expireDate;

    /**
     * Комментарий к позиции поставщика
     */
    @Nullable
    @DefaultNull
    private String comment;


    /**
     * Для гибернейта
     */
    @ConstructorWithoutArgs
    protected AbstractInvoiceItem() {
        // Explicit nulls leave the not-null fields unset until the persistence layer fills them;
        // code must not read them on an unloaded instance.
        invoice = null;
        price = null;
        priceWithoutNds = null;
    }

    /**
     * Стандартный конструктор
     */
    protected AbstractInvoiceItem(int num, @org.jetbrains.annotations.NotNull Product product, Store store, @org.jetbrains.annotations.NotNull BigDecimal price, @org.jetbrains.annotations.NotNull BigDecimal amount, @Nullable BigDecimal sum,
                               @Nullable MeasureUnit priceUnit, @Nullable MeasureUnit amountUnit, @Nullable Guid containerId, @org.jetbrains.annotations.NotNull T invoice) {
        // Price without NDS starts equal to the given price; VAT percent, discount and actual
        // values start null and read as zero or null through their getters.
        super(num, product, amount, amountUnit, containerId);
        this.price = price;
        priceWithoutNds = this.price;
        this.priceUnit = priceUnit;
        this.store = store;
        this.sum = sum;
        this.invoice = invoice;
    }

    /**
     * Проверка позиции перед обработкой документа.
     */
    @Override
    public void validateBeforeProcessing(@org.jetbrains.annotations.NotNull SimpleValidationInfo validationInfo) {
        // Base checks run first, then this adds an error only when an actual amount is set and
        // negative; a null actual amount passes.
        super.validateBeforeProcessing(validationInfo);

        if (DecimalUtils.isNotNullAndNegative(getActualAmount())) {
            validationInfo.error(String.format(LocalizationUtil.getMessage(RestoServerErrors.PositionOfDocumentContainsNegativeAmountActuallyReceived), getNum()));
        }
    }

    // Declared not-null, but returns whatever is stored, which is null on an instance made with
    // the no-arg constructor and not yet loaded.
    @org.jetbrains.annotations.NotNull
    public T getInvoice() { return invoice; }

    public Store getStore() { return store; }
    public void setStore(Store store) { this.store = store; }

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }

    @Override
    @org.jetbrains.annotations.NotNull
    public BigDecimal getPrice() { return price; }

    /**
     * Установка цены автоматически изменяет и сумму
     * @param price - новая цена
     */
    public void setPrice(@org.jetbrains.annotations.NotNull BigDecimal price) {
        this.price = price;
        // Setting the price also overwrites the sum with price times amount, so any sum set
        // earlier is replaced; e.g. price 10, amount 3 gives sum 30.
        this.sum = DecimalUtils.MATH_MONEY_STRATEGY.multiply(price, getAmount());
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getPriceWithoutNds() { return priceWithoutNds; }

    // Same field as getPriceWithoutNds, but annotated nullable for callers that may see an
    // instance before the field is filled.
    @Nullable
    public BigDecimal getPriceWithoutNdsNullable() { return priceWithoutNds; }

    public void setPriceWithoutNds(@org.jetbrains.annotations.NotNull BigDecimal priceWithoutNds) { this.priceWithoutNds = priceWithoutNds; }

    /**
     * Получить цену без учета закупочной скидки: к цене со скидкой добавляется
     * доля суммы скидки, приходящаяся на единицу.
     */
    @org.jetbrains.annotations.NotNull
    public BigDecimal getPriceWithoutDiscount() {
        // Container count scales the discount share, so a per-container price is adjusted by the
        // discount for a whole container; without a container the count is 1.
        BigDecimal count = getContainer() == null ? BigDecimal.ONE : getContainer().count;
        // With zero amount the price is returned as is, which avoids division by zero; otherwise
        // e.g. price 10, discount sum 6, amount 3, no container: 10 - 6*1/3 = 8.
        return DecimalUtils.isZero(getAmount()) ? getPrice() :
                getPrice().subtract(DecimalUtils.MATH_MONEY_STRATEGY.divide(getDiscountSum().multiply(count), getAmount()));
    }

    /**
     * Установка цены без скидки.
     *
     * Хранится только цена с учетом скидки, поэтому она пересчитывается из переданной цены
     * с учетом суммы скидки, приходящейся на единицу.
     *
     * @param priceWithoutDiscount - новая цена
     */
    public void setPriceWithoutDiscount(@org.jetbrains.annotations.NotNull BigDecimal priceWithoutDiscount) {
        BigDecimal count = getContainer() == null ? BigDecimal.ONE : getContainer().count;
        // Inverse of getPriceWithoutDiscount: the per-unit discount share is added back, e.g. 8 +
        // 6/3 = 10; going through setPrice means the sum is also recomputed, here 10*3 = 30.
        setPrice(!DecimalUtils.isZero(getAmount()) ? priceWithoutDiscount.add(DecimalUtils.MATH_MONEY_STRATEGY.divide(
                        getDiscountSum().multiply(count), getAmount())) : priceWithoutDiscount);
    }

    @Override
    @Nullable
    public MeasureUnit getPriceUnit() { return priceUnit; }

    public void setPriceUnit(@Nullable MeasureUnit priceUnit) { this.priceUnit = priceUnit; }

    // A null sum is returned as zero, so totals can be added without null checks.
    @Override
    @org.jetbrains.annotations.NotNull
    public BigDecimal getSum() { return DecimalUtils.guardNulls(sum); }

    @Nullable
    public BigDecimal getSumNullable() { return sum; }

    public void setSum(@Nullable BigDecimal sum) { this.sum = sum; }

    @Override
    @org.jetbrains.annotations.NotNull
    public BigDecimal getNdsPercent() { return DecimalUtils.guardNulls(ndsPercent); }

    public void setNdsPercent(@Nullable BigDecimal ndsPercent) { this.ndsPercent = ndsPercent; }

    @Override
    @org.jetbrains.annotations.NotNull
    public BigDecimal getSumWithoutNds() {
        // A stored sum without NDS wins; otherwise it is derived from the sum after discount and
        // the VAT percent, with a null percent read as zero.
        return sumWithoutNds != null ? sumWithoutNds : StoreUtil.getSumWithoutNds(getSumAfterDiscount(), getNdsPercent());
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public BigDecimal getSumNds() { return sumWithoutNds != null ? getSumAfterDiscount().subtract(sumWithoutNds) :
            StoreUtil.getSumNds(getSumAfterDiscount(), getNdsPercent()); }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getSumNdsWithLocalTaxesNds() {
        BigDecimal ndsSum = getSumNds();
        // Only subclasses that implement WithLocalTaxInfo add their local-tax VAT total; for
        // others this equals getSumNds.
        if (this instanceof WithLocalTaxInfo) {
            BigDecimal localTaxesNds = WithLocalTaxInfo.getTotalVatSum(((WithLocalTaxInfo) this));
            ndsSum = ndsSum.add(localTaxesNds);
        }
        return ndsSum;
    }

    @Nullable
    public BigDecimal getNullableSumWithoutNds() { return sumWithoutNds; }

    public void setSumWithoutNds(@Nullable BigDecimal sumWithoutNds) { this.sumWithoutNds = sumWithoutNds; }

    @Override
    @org.jetbrains.annotations.NotNull
    public BigDecimal getDiscountSum() { return DecimalUtils.guardNulls(discountSum); }

    public void setDiscountSum(@Nullable BigDecimal discountSum) { this.discountSum = discountSum; }

    @Override
    @org.jetbrains.annotations.NotNull
    public BigDecimal getSumAfterDiscount() { return getSum().subtract(getDiscountSum()); }

    @Nullable
    public BigDecimal getActualUnitWeight() { return actualUnitWeight; }

    public void setActualUnitWeight(@Nullable BigDecimal actualUnitWeight) { this.actualUnitWeight = actualUnitWeight; }

    public void recomputeAndUpdatePriceWithSum() {
        // Price is recomputed from the current sum, then setPrice rewrites the sum from that price
        // and the amount, so the final sum comes from the new price.
        setPrice(calcPrice(getAmount(), getSum(), getProduct(), getContainerId()));
    }

    public void recomputeAndUpdateNdsSum() {
        // Stores the computed value, so later changes to sum, discount or percent no longer affect
        // getSumWithoutNds until this is called again.
        setSumWithoutNds(StoreUtil.getSumWithoutNds(getSumAfterDiscount(), getNdsPercent()));
    }

    public void recomputeAndUpdatePriceWithoutNds() {
        // Uses the price without discount, not the stored price, as the base for the VAT-free
        // price.
        setPriceWithoutNds(StoreUtil.getSumWithoutNds(getPriceWithoutDiscount(), getNdsPercent()));
    }

    /**
     * Считаем новую цену позиции с учетом объема в позиции
     * @param amount - объем в позиции
     * @param sum - сумма в денежном эквиваленте
     * @param product - продукт позиции
     * @param containerId - фасовка, количество в которой учитывается в цене
     * @return - цена
     */
    @org.jetbrains.annotations.NotNull
    public static BigDecimal calcPrice(BigDecimal amount, BigDecimal sum, @Nullable Product product, @Nullable Guid containerId) {
        // Count stays 1 unless the product, a non-empty container id and a container found on the
        // product are all present.
        BigDecimal count = BigDecimal.ONE;

        if (product != null && containerId != null && !Guid.EMPTY.equals(containerId)) {
            Container container = product.getContainerById(containerId);
            if (container != null) {
                count = container.count;
            }
        }
        // Zero or null amount or sum yields zero instead of dividing; e.g. sum 100, amount 4,
        // container count 2 gives 100*2/4 = 50, without a container 25. DECIMAL64 bounds the
        // precision of non-terminating quotients.
        return !DecimalUtils.isNullOrZero(amount) && !DecimalUtils.isNullOrZero(sum) ?
                sum
                    .multiply(count)
                    .divide(amount, MathContext.DECIMAL64)
                :
                BigDecimal.ZERO;
    }

    @Nullable
    public BigDecimal getActualAmount() { return actualAmount; }

    public void setActualAmount(@Nullable BigDecimal actualAmount) { this.actualAmount = actualAmount; }

    @Nullable
    public Product getSupplierProduct() { return supplierProduct; }

    public void setSupplierProduct(@Nullable Product supplierProduct) { this.supplierProduct = supplierProduct; }

    @Nullable
    public String getCustomsDeclarationNumber() { return customsDeclarationNumber; }
    public void setCustomsDeclarationNumber(@Nullable String customsDeclarationNumber) { this.customsDeclarationNumber = customsDeclarationNumber; }

    @Nullable
    public Date getExpireDate() { return expireDate; }
    // The date is cloned on input so later changes to the caller's Date object do not alter the
    // stored value; the getter returns the stored instance itself.
    public void setExpireDate(@Nullable Date expireDate) { this.expireDate = expireDate != null ? (Date)expireDate.clone() : null; }

    @Nullable
    public String getComment() { return comment; }
    public void setComment(@Nullable String comment) { this.comment = comment; }

    @Override
    protected String toStringOverride() {
        // Requires a product to be set, since its name is read; amount and sum are rounded with
        // their respective strategies only for display.
        return String.format("%s[%s] product=[%s] amount=[%s] sum=[%s]", getClass().getSimpleName(), getId(), getProduct().getName(), DecimalUtils.MATH_AMOUNT_STRATEGY.round(getAmount()), DecimalUtils.MATH_MONEY_STRATEGY.round(getSum()));
    }
}
