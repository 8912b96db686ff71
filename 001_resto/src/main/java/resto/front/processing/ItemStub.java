/*
 * A mutable accumulator that gathers one product's sale totals for a document processor before
 * they become a document line. A processor sets store, product, size, factor, split flag and NDS
 * percent, and adds to the amount and money totals across events. createNewItem or updateItem then
 * read the stub. Amount and money getters pass their field through DecimalUtils.guardNulls before
 * returning it.
 */
package resto.front.processing;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.localTax.LocalTaxInfo;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.Store;
import resto.back.store.WithLocalTaxInfo;
import resto.back.store.WithSplitVat;
import resto.utils.DecimalUtils;

/**
 * Класс, обобщающий выгрузку продаж, торопозапросов и торопов для использования
 * во внутренней реализации {@link AbstractDocumentProcessor}
 */
class ItemStub implements WithSplitVat, WithLocalTaxInfo {

    /**
     * Nullable according to setStore; the invoice processor sets it from each event's store.
     */
    private Store store;
    private Product product;
    private ProductSize productSize;
    /**
     * Has no default, so it stays null until a processor sets it.
     */
    private BigDecimal amountFactor;
    /**
     * Starts at zero and keeps that value when the processor doesn't support NDS, because
     * setNdsPercentIfSupported then ignores the call.
     */
    private BigDecimal ndsPercent = BigDecimal.ZERO;
    private boolean splitVat;


    /**
     * Running totals start at zero so that a processor's first add works; setters still accept
     * null, and the getters pass it through guardNulls.
     */
    private BigDecimal amount = BigDecimal.ZERO;
    private BigDecimal sum = BigDecimal.ZERO;
    private BigDecimal discountSum = BigDecimal.ZERO;
    private BigDecimal ndsSum = BigDecimal.ZERO;
        
    /**
     * Five local tax slots, filled and summed through the WithLocalTaxInfo copy and add helpers.
     */
    @Nullable
    private LocalTaxInfo localTaxInfo1, localTaxInfo2, localTaxInfo3, localTaxInfo4, localTaxInfo5;

    /**
     * With a package-private class and a protected constructor, stubs can be created only within
     * this package or by subclasses.
     */
    protected ItemStub() {
    }

    public Store getStore() {
        return store;
    }

    public void setStore(@Nullable Store store) {
        this.store = store;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public ProductSize getProductSize() {
        return productSize;
    }

    public void setProductSize(@Nullable ProductSize productSize) {
        this.productSize = productSize;
    }

    public BigDecimal getAmountFactor() {
        return amountFactor;
    }

    public void setAmountFactor(BigDecimal amountFactor) {
        this.amountFactor = amountFactor;
    }

    public BigDecimal getNdsPercent() {
        return ndsPercent;
    }

    /**
     * Only the processor's NDS support decides whether the value is stored; when it is supported,
     * the given percent is stored as is, including null.
     */
    public void setNdsPercentIfSupported(BigDecimal ndsPercent, @NotNull DocumentProcessor<?, ?, ?, ?> documentProcessor) {
        if (documentProcessor.isNdsSupported()) {
            this.ndsPercent = ndsPercent;
        }
    }

    @Nullable
    @Override
    public LocalTaxInfo getLocalTaxInfo1() {
        return localTaxInfo1;
    }

    @Override
    public void setLocalTaxInfo1(@Nullable LocalTaxInfo localTaxInfo1) {
        this.localTaxInfo1 = localTaxInfo1;
    }

    @Nullable
    @Override
    public LocalTaxInfo getLocalTaxInfo2() {
        return localTaxInfo2;
    }

    @Override
    public void setLocalTaxInfo2(@Nullable LocalTaxInfo localTaxInfo2) {
        this.localTaxInfo2 = localTaxInfo2;
    }

    @Nullable
    @Override
    public LocalTaxInfo getLocalTaxInfo3() {
        return localTaxInfo3;
    }

    @Override
    public void setLocalTaxInfo3(@Nullable LocalTaxInfo localTaxInfo3) {
        this.localTaxInfo3 = localTaxInfo3;
    }

    @Nullable
    @Override
    public LocalTaxInfo getLocalTaxInfo4() {
        return localTaxInfo4;
    }

    @Override
    public void setLocalTaxInfo4(@Nullable LocalTaxInfo localTaxInfo4) {
        this.localTaxInfo4 = localTaxInfo4;
    }

    @Nullable
    @Override
    public LocalTaxInfo getLocalTaxInfo5() {
        return localTaxInfo5;
    }

    @Override
    public void setLocalTaxInfo5(@Nullable LocalTaxInfo localTaxInfo5) {
        this.localTaxInfo5 = localTaxInfo5;
    }
    
    @Override
    public boolean isSplitVat() {
        return splitVat;
    }

    public void setSplitVat(boolean splitVat) {
        this.splitVat = splitVat;
    }

    /**
     * Callers such as the processors call add and negate on this result directly, so it is routed
     * through guardNulls rather than returning the raw field.
     */
    @NotNull
    public BigDecimal getAmount() {
        return DecimalUtils.guardNulls(amount);
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    @NotNull
    public BigDecimal getSum() {
        return DecimalUtils.guardNulls(sum);
    }

    public void setSum(BigDecimal sum) {
        this.sum = sum;
    }

    @NotNull
    public BigDecimal getDiscountSum() {
        return DecimalUtils.guardNulls(discountSum);
    }

    public void setDiscountSum(BigDecimal discountSum) {
        this.discountSum = discountSum;
    }

    @NotNull
    public BigDecimal getNdsSum() {
        return DecimalUtils.guardNulls(ndsSum);
    }

    public void setNdsSum(BigDecimal ndsSum) {
        this.ndsSum = ndsSum;
    }

}
