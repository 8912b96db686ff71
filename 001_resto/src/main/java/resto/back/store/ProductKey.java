/*
 * Immutable value key that groups product movements by store, product, size, amount factor, VAT
 * percent, up to five local taxes and a split-VAT flag, for use in maps and sorted collections.
 * Two factory methods build keys, one from a sold store item (optionally sold inside another item)
 * and one from a document item, and both leave the store null. The constructor strips trailing
 * zeros from the decimals, and equals and hashCode compare decimals through DecimalUtils, so a
 * factor of 2.50 and one of 2.5 give the same key. LocalTaxSubKey packs the five tax slots into
 * one nested value that takes part in key equality.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.localTax.LocalTax;
import resto.db.Entity;
import resto.event.StoreBase;
import resto.utils.DecimalUtils;
import resto.utils.ProductHelper;

public class ProductKey implements ProductAwareKey {
    /**
     * Orders by store (null first), product id, size (null first), then amount factor. VAT
     * percent, local taxes and splitVat are not compared, so two keys that differ only there
     * compare as 0 even though equals tells them apart. A TreeMap or TreeSet using this comparator
     * keeps only one of them.
     */
    public static final Comparator<ProductKey> ID_COMPARATOR = Comparator
            .comparing(ProductKey::getStore, Comparator.nullsFirst(Entity.getClassIdComparator()))
            .thenComparing(key -> key.getProduct().getId())
            .thenComparing(
                    ProductKey::getProductSize,
                    Comparator.nullsFirst(ProductSize.ID_COMPARATOR))
            .thenComparing(ProductKey::getAmountFactor);
    /**
     * Null store passed by both factory methods, so keys built by them never separate movements by
     * store.
     */
    private static final Store IGNORING_STORE = null;

    @Nullable
    private final Store store;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Product product;
    @Nullable
    private final ProductSize productSize;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final BigDecimal amountFactor;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final BigDecimal ndsPercent;
    @Nullable
    private final LocalTaxSubKey localTaxSubKey;
    private final boolean splitVat;

    /**
     * No-argument constructor for reflective instantiation; every reference field is null, which
     * toString tolerates.
     */
    @SuppressWarnings("unused")
    protected ProductKey() {
        store = null;
        product = null;
        productSize = null;
        amountFactor = null;
        ndsPercent = null;
        localTaxSubKey = null;
        splitVat = false;
    }

    /**
     * Stripping trailing zeros normalizes the scale, turning 1.000 into 1 and 2.50 into 2.5. A
     * null amountFactor or ndsPercent throws here.
     */
    protected ProductKey(
            @Nullable final Store store,
            @org.jetbrains.annotations.NotNull final Product product,
            @Nullable final ProductSize productSize,
            @org.jetbrains.annotations.NotNull final BigDecimal amountFactor,
            @org.jetbrains.annotations.NotNull final BigDecimal ndsPercent,
            @Nullable final LocalTaxSubKey localTaxSubKey,
            final boolean splitVat) {
        this.store = store;
        this.product = product;
        this.productSize = productSize;
        this.amountFactor = amountFactor.stripTrailingZeros();
        this.ndsPercent = ndsPercent.stripTrailingZeros();
        this.localTaxSubKey = localTaxSubKey;
        this.splitVat = splitVat;
    }

    /**
     * @param item           Рассчитываемая позиция.
     * @param soldWithItem   В составе какой позиции была продана.
     * @param ndsSupported   Использовать ли НДС при расчете.
     * @param localTaxesSupported Использовать ли местный налог при расчете.
     * @return ключ для позиции item
     */
    public static ProductKey of(
            final @org.jetbrains.annotations.NotNull StoreBase item,
            final @Nullable StoreBase soldWithItem,
            final boolean ndsSupported,
            final boolean localTaxesSupported) {
        // The item's amount is converted to an amount per one main item. Sold alone, the main
        // amount is 1, so the per-dish amount equals the item amount. Sold as 6 units inside 3
        // main dishes, it gives 6 / 3 = 2.
        final BigDecimal mainAmount = soldWithItem == null ? BigDecimal.ONE : soldWithItem.getAmount();
        // A zero main amount yields a per-dish amount of 0 instead of dividing by zero.
        final BigDecimal amountPerMainDish = DecimalUtils.isZero(mainAmount) ?
                BigDecimal.ZERO :
                DecimalUtils.MATH_AMOUNT_STRATEGY.divide(item.getAmount(), mainAmount);
        // The size factor depends on the per-dish amount. The formatted text holds the item and
        // its parent, so a failure inside ProductHelper can report both.
        final BigDecimal factor = ProductHelper.getProductSizeFactor(
                item.getProduct(),
                item.getProductSize(),
                amountPerMainDish,
                String.format("while processing:%n%s%nsold with:%n%s", item, soldWithItem));
        // With VAT unsupported, every key gets a zero VAT percent, so items that differ only by
        // VAT fall into one key.
        final BigDecimal ndsPercent = ndsSupported ? item.getNdsPercent() : BigDecimal.ZERO;
        // Local taxes enter the key only when supported and when the item carries local-tax info;
        // otherwise the sub-key is null.
        final LocalTaxSubKey localTaxSubKey = localTaxesSupported && item instanceof WithLocalTaxInfo?
                LocalTaxSubKey.of((WithLocalTaxInfo) item):
                null;
        // The split-VAT flag is false unless the item implements WithSplitVat and reports the flag
        // set.
        final boolean splitVat = item instanceof WithSplitVat && ((WithSplitVat) item).isSplitVat();
        return new ProductKey(IGNORING_STORE, item.getProduct(), item.getProductSize(), factor, ndsPercent, localTaxSubKey, splitVat);
    }

    /**
     * Ключ для позиции документа.
     * @param item позиция документа.
     * @return ключ для позиции документа
     */
    public static ProductKey of(final ProductDocumentItem item) {
        // Unlike the store-item factory, there are no support flags here. VAT is taken whenever
        // the item exposes it, and local taxes whenever the item carries them.
        final BigDecimal ndsPercent = item instanceof WithNdsPercent ? ((WithNdsPercent) item).getNdsPercent() : BigDecimal.ZERO;
        final LocalTaxSubKey localTaxSubKey = item instanceof WithLocalTaxInfo?
                LocalTaxSubKey.of((WithLocalTaxInfo) item):
                null;
        final boolean splitVat = item instanceof WithSplitVat && ((WithSplitVat) item).isSplitVat();
        // Only sized document items contribute their own size and amount factor. All others get
        // the default size and factor constants, so they match keys built from items with those
        // defaults.
        if (item instanceof ProductSizeDocumentItem) {
            final ProductSizeDocumentItem sized = (ProductSizeDocumentItem) item;
            return new ProductKey(IGNORING_STORE, sized.getProduct(), sized.getProductSize(), sized.getAmountFactor(), ndsPercent, localTaxSubKey, splitVat);
        } else {
            return new ProductKey(IGNORING_STORE, item.getProduct(), ProductSizeConstants.DEFAULT_PRODUCT_SIZE, ProductSizeConstants.DEFAULT_AMOUNT_FACTOR, ndsPercent, localTaxSubKey, splitVat);
        }
    }

    @Nullable
    public Store getStore() {
        return store;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public Product getProduct() {
        return product;
    }

    @Nullable
    public ProductSize getProductSize() {
        return productSize;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmountFactor() {
        return amountFactor;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getNdsPercent() {
        return ndsPercent;
    }

    public boolean isSplitVat() {
        return splitVat;
    }

    @Nullable
    public LocalTaxSubKey getLocalTaxSubKey() {
        return localTaxSubKey;
    }


    /**
     * The getClass check makes an instance of a subclass never equal a plain ProductKey. Decimals
     * go through DecimalUtils.areEqual, not BigDecimal.equals.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final ProductKey that = (ProductKey) o;
        return Objects.equals(store, that.store) &&
                Objects.equals(product, that.product) &&
                Objects.equals(productSize, that.productSize) &&
                DecimalUtils.areEqual(amountFactor, that.amountFactor) &&
                DecimalUtils.areEqual(ndsPercent, that.ndsPercent) &&
                Objects.equals(localTaxSubKey, that.localTaxSubKey) &&
                splitVat == that.splitVat;
    }

    /**
     * Decimal fields are hashed with DecimalUtils.hashCode to pair with the DecimalUtils.areEqual
     * comparisons in equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
                store,
                product,
                productSize,
                DecimalUtils.hashCode(amountFactor),
                DecimalUtils.hashCode(ndsPercent),
                localTaxSubKey,
                splitVat);
    }

    /**
     * Leaves out local taxes and the split-VAT flag, and null-checks each entity so instances from
     * the no-argument constructor print.
     */
    @Override
    public String toString() {
        return String.format("%s/%s (%s) {factor: %s, ndsPercent: %s}",
                store == null ? null : store.getName(),
                product == null ? null : product.getName(),
                productSize == null ? null : productSize.getShortName(),
                amountFactor,
                ndsPercent);
    }

    /**
     * Five fixed slots, each holding a tax, its percent and its VAT percent. All three values of a
     * slot are null when the item has no tax in that slot.
     */
    private static class LocalTaxSubKey{
        @Nullable
        private final LocalTax localTax1;
        @Nullable
        private final BigDecimal percent1;
        @Nullable
        private final BigDecimal vatPercent1;

        @Nullable
        private final LocalTax localTax2;
        @Nullable
        private final BigDecimal percent2;
        @Nullable
        private final BigDecimal vatPercent2;

        @Nullable
        private final LocalTax localTax3;
        @Nullable
        private final BigDecimal percent3;
        @Nullable
        private final BigDecimal vatPercent3;

        @Nullable
        private final LocalTax localTax4;
        @Nullable
        private final BigDecimal percent4;
        @Nullable
        private final BigDecimal vatPercent4;

        @Nullable
        private final LocalTax localTax5;
        @Nullable
        private final BigDecimal percent5;
        @Nullable
        private final BigDecimal vatPercent5;

        /**
         * No-argument constructor for reflective instantiation, with every slot empty.
         */
        @SuppressWarnings("unused")
        private LocalTaxSubKey() {
            localTax1 = null;
            percent1 = null;
            vatPercent1 = null;

            localTax2 = null;
            percent2 = null;
            vatPercent2 = null;

            localTax3 = null;
            percent3 = null;
            vatPercent3 = null;

            localTax4 = null;
            percent4 = null;
            vatPercent4 = null;

            localTax5 = null;
            percent5 = null;
            vatPercent5 = null;
        }

        private LocalTaxSubKey(
                @Nullable final LocalTax localTax1,
                @Nullable final BigDecimal percent1,
                @Nullable final BigDecimal vatPercent1,

                @Nullable final LocalTax localTax2,
                @Nullable final BigDecimal percent2,
                @Nullable final BigDecimal vatPercent2,

                @Nullable final LocalTax localTax3,
                @Nullable final BigDecimal percent3,
                @Nullable final BigDecimal vatPercent3,

                @Nullable final LocalTax localTax4,
                @Nullable final BigDecimal percent4,
                @Nullable final BigDecimal vatPercent4,

                @Nullable final LocalTax localTax5,
                @Nullable final BigDecimal percent5,
                @Nullable final BigDecimal vatPercent5
        ) {
            this.localTax1 = localTax1;
            this.percent1 = percent1;
            this.vatPercent1 = vatPercent1;

            this.localTax2 = localTax2;
            this.percent2 = percent2;
            this.vatPercent2 = vatPercent2;

            this.localTax3 = localTax3;
            this.percent3 = percent3;
            this.vatPercent3 = vatPercent3;

            this.localTax4 = localTax4;
            this.percent4 = percent4;
            this.vatPercent4 = vatPercent4;

            this.localTax5 = localTax5;
            this.percent5 = percent5;
            this.vatPercent5 = vatPercent5;
        }

        /**
         * Slot n is copied from getLocalTaxInfoN. When that info is null, all three values of the
         * slot stay null.
         */
        public static LocalTaxSubKey of(final @org.jetbrains.annotations.NotNull WithLocalTaxInfo item) {
            return new LocalTaxSubKey(
                    item.getLocalTaxInfo1() != null ? item.getLocalTaxInfo1().getLocalTax() : null,
                    item.getLocalTaxInfo1() != null ? item.getLocalTaxInfo1().getPercent() : null,
                    item.getLocalTaxInfo1() != null ? item.getLocalTaxInfo1().getVatPercent() : null,

                    item.getLocalTaxInfo2() != null ? item.getLocalTaxInfo2().getLocalTax() : null,
                    item.getLocalTaxInfo2() != null ? item.getLocalTaxInfo2().getPercent() : null,
                    item.getLocalTaxInfo2() != null ? item.getLocalTaxInfo2().getVatPercent() : null,

                    item.getLocalTaxInfo3() != null ? item.getLocalTaxInfo3().getLocalTax() : null,
                    item.getLocalTaxInfo3() != null ? item.getLocalTaxInfo3().getPercent() : null,
                    item.getLocalTaxInfo3() != null ? item.getLocalTaxInfo3().getVatPercent() : null,

                    item.getLocalTaxInfo4() != null ? item.getLocalTaxInfo4().getLocalTax() : null,
                    item.getLocalTaxInfo4() != null ? item.getLocalTaxInfo4().getPercent() : null,
                    item.getLocalTaxInfo4() != null ? item.getLocalTaxInfo4().getVatPercent() : null,

                    item.getLocalTaxInfo5() != null ? item.getLocalTaxInfo5().getLocalTax() : null,
                    item.getLocalTaxInfo5() != null ? item.getLocalTaxInfo5().getPercent() : null,
                    item.getLocalTaxInfo5() != null ? item.getLocalTaxInfo5().getVatPercent() : null
            );
        }

        /**
         * Compared slot by slot, so the same taxes placed in different slots make the sub-keys
         * unequal.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            final LocalTaxSubKey that = (LocalTaxSubKey) o;
            return Objects.equals(localTax1, that.localTax1) &&
                    DecimalUtils.areEqual(percent1, that.percent1) &&
                    DecimalUtils.areEqual(vatPercent1, that.vatPercent1) &&
                    Objects.equals(localTax2, that.localTax2) &&
                    DecimalUtils.areEqual(percent2, that.percent2) &&
                    DecimalUtils.areEqual(vatPercent2, that.vatPercent2) &&
                    Objects.equals(localTax3, that.localTax3) &&
                    DecimalUtils.areEqual(percent3, that.percent3) &&
                    DecimalUtils.areEqual(vatPercent3, that.vatPercent3) &&
                    Objects.equals(localTax4, that.localTax4) &&
                    DecimalUtils.areEqual(percent4, that.percent4) &&
                    DecimalUtils.areEqual(vatPercent4, that.vatPercent4) &&
                    Objects.equals(localTax5, that.localTax5) &&
                    DecimalUtils.areEqual(percent5, that.percent5) &&
                    DecimalUtils.areEqual(vatPercent5, that.vatPercent5);
        }

        /**
         * Hashes the same fifteen values equals compares, with decimals through
         * DecimalUtils.hashCode.
         */
        @Override
        public int hashCode() {
            return Objects.hash(
                    localTax1,
                    DecimalUtils.hashCode(percent1),
                    DecimalUtils.hashCode(vatPercent1),
                    localTax2,
                    DecimalUtils.hashCode(percent2),
                    DecimalUtils.hashCode(vatPercent2),
                    localTax3,
                    DecimalUtils.hashCode(percent3),
                    DecimalUtils.hashCode(vatPercent3),
                    localTax4,
                    DecimalUtils.hashCode(percent4),
                    DecimalUtils.hashCode(vatPercent4),
                    localTax5,
                    DecimalUtils.hashCode(percent5),
                    DecimalUtils.hashCode(vatPercent5));
        }
    }
}
