/*
 * Holds one line of a past order as a mutable record: the product and its optional size,
 * quantities, unit price, sums before and after discounts, VAT rate and sum, up to five local tax
 * entries and an optional source event id. Values are written through setters and read back
 * through getters, with no computation or checks between them, so nothing keeps sums, price and
 * quantities consistent with each other. The five local tax accessor pairs carry @Override and so
 * implement the methods that WithLocalTaxInfo declares. The non-null annotations are declarations
 * only: each such field reads as null until its setter has run.
 */
package resto.front.order.pastorder;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.localTax.LocalTaxInfo;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.WithLocalTaxInfo;
import resto.db.DataClass;
import resto.db.Guid;

/**
 * Позиция прошлого заказа.
 */
@DataClass
public class PastOrderItem implements WithLocalTaxInfo {

    /**
     * Identifier of the item; like the other annotated fields it holds null until setId is called,
     * and the class never generates a value itself.
     */
    private @NotNull @org.jetbrains.annotations.NotNull Guid id;

    /**
     * Сумма позиции заказа с учетом скидок.
     */
    private @NotNull @org.jetbrains.annotations.NotNull BigDecimal sumWithDiscounts;

    /**
     * Сумма позиции заказа до скидок.
     */
    private @NotNull @org.jetbrains.annotations.NotNull BigDecimal sumWithoutDiscounts;

    /**
     * Количество.
     */
    private @NotNull @org.jetbrains.annotations.NotNull BigDecimal amount;

    /**
     * Количество для оплаты.
     */
    private @NotNull @org.jetbrains.annotations.NotNull BigDecimal payableAmount;

    /**
     * Цена (одной)
     */
    private @NotNull @org.jetbrains.annotations.NotNull BigDecimal price;

    /**
     * Наименование позиции.
     */
    private @NotNull @org.jetbrains.annotations.NotNull Product product;

    /**
     * Размер блюда.
     */
    private @Nullable ProductSize productSize;

    /**
     * Признак основного блюда
     */
    private boolean isMainDish;

    /**
     * Ставка НДС
     */
    private @NotNull @org.jetbrains.annotations.NotNull BigDecimal vatRate;
    /**
     * Сумма НДС
     */
    private @NotNull @org.jetbrains.annotations.NotNull BigDecimal vatSum;

    /**
     * Информация о местном налоге 1
     */
    private @Nullable LocalTaxInfo localTaxInfo1;

    /**
     * Информация о местном налоге 2
     */
    private @Nullable LocalTaxInfo localTaxInfo2;

    /**
     * Информация о местном налоге 3
     */
    private @Nullable LocalTaxInfo localTaxInfo3;

    /**
     * Информация о местном налоге 4
     */
    private @Nullable LocalTaxInfo localTaxInfo4;

    /**
     * Информация о местном налоге 5
     */
    private @Nullable LocalTaxInfo localTaxInfo5;

    /**
     * Идентификатор исходного события, может отсутствовать.
     */
    private @Nullable Guid sourceEventId;

    public void setId(Guid id) {
        this.id = id;
    }

    public @org.jetbrains.annotations.NotNull Guid getId() {
        return id;
    }

    /**
     * Kept apart from amount, and neither is derived from the other, so callers must set both;
     * setting only one leaves the other null.
     */
    public void setPayableAmount(@org.jetbrains.annotations.NotNull BigDecimal payableAmount) {
        this.payableAmount = payableAmount;
    }

    /**
     * The before-discount sum comes first and the after-discount sum second. Both are stored in
     * one call, so swapping the arguments silently swaps what the two getters return.
     */
    public void setSum(@org.jetbrains.annotations.NotNull BigDecimal sumWithoutDiscounts,
            @org.jetbrains.annotations.NotNull BigDecimal sumWithDiscounts) {
        this.sumWithoutDiscounts = sumWithoutDiscounts;
        this.sumWithDiscounts = sumWithDiscounts;
    }

    public @org.jetbrains.annotations.NotNull BigDecimal getSumWithDiscounts() {
        return sumWithDiscounts;
    }

    public @org.jetbrains.annotations.NotNull BigDecimal getSumWithoutDiscounts() {
        return sumWithoutDiscounts;
    }

    public void setAmount(@org.jetbrains.annotations.NotNull BigDecimal amount) {
        this.amount = amount;
    }

    public @org.jetbrains.annotations.NotNull BigDecimal getAmount() {
        return amount;
    }

    public @org.jetbrains.annotations.NotNull BigDecimal getPayableAmount() {
        return payableAmount;
    }

    /**
     * Unit price as given. The class never multiplies it by amount, so the sums passed to setSum
     * are not checked against it.
     */
    public void setPrice(@org.jetbrains.annotations.NotNull BigDecimal price) {
        this.price = price;
    }

    public @org.jetbrains.annotations.NotNull BigDecimal getPrice() {
        return price;
    }

    public void setProduct(@org.jetbrains.annotations.NotNull Product product) {
        this.product = product;
    }

    public @org.jetbrains.annotations.NotNull Product getProduct() {
        return product;
    }

    /**
     * Null means the item has no size; the getter hands null back unchanged.
     */
    public void setProductSize(@Nullable ProductSize productSize) {
        this.productSize = productSize;
    }

    public @Nullable ProductSize getProductSize() {
        return productSize;
    }

    /**
     * A plain boolean rather than an object, so it reads false until set, never null.
     */
    public void setIsMainDish(boolean isMainDish) {
        this.isMainDish = isMainDish;
    }

    public boolean getIsMainDish() {
        return isMainDish;
    }

    /**
     * Rate first, then sum. Both are stored as given, with no check that the sum matches the rate
     * applied to any of the item's sums.
     */
    public void setVat(@org.jetbrains.annotations.NotNull BigDecimal vatRate,
            @org.jetbrains.annotations.NotNull BigDecimal vatSum) {
        this.vatRate = vatRate;
        this.vatSum = vatSum;
    }

    public @org.jetbrains.annotations.NotNull BigDecimal getVatRate() {
        return vatRate;
    }

    public @org.jetbrains.annotations.NotNull BigDecimal getVatSum() {
        return vatSum;
    }

    /**
     * Slots 1 to 5 are independent nullable fields, each with its own getter and setter, so
     * filling one slot does not touch the others and an empty slot may sit between filled ones.
     */
    @Override
    public @Nullable LocalTaxInfo getLocalTaxInfo1() {
        return localTaxInfo1;
    }

    @Override
    public void setLocalTaxInfo1(@Nullable LocalTaxInfo localTaxInfo1) {
        this.localTaxInfo1 = localTaxInfo1;
    }

    @Override
    public @Nullable LocalTaxInfo getLocalTaxInfo2() {
        return localTaxInfo2;
    }

    @Override
    public void setLocalTaxInfo2(@Nullable LocalTaxInfo localTaxInfo2) {
        this.localTaxInfo2 = localTaxInfo2;
    }

    @Override
    public @Nullable LocalTaxInfo getLocalTaxInfo3() {
        return localTaxInfo3;
    }

    @Override
    public void setLocalTaxInfo3(@Nullable LocalTaxInfo localTaxInfo3) {
        this.localTaxInfo3 = localTaxInfo3;
    }

    @Override
    public @Nullable LocalTaxInfo getLocalTaxInfo4() {
        return localTaxInfo4;
    }

    @Override
    public void setLocalTaxInfo4(@Nullable LocalTaxInfo localTaxInfo4) {
        this.localTaxInfo4 = localTaxInfo4;
    }

    @Override
    public @Nullable LocalTaxInfo getLocalTaxInfo5() {
        return localTaxInfo5;
    }

    @Override
    public void setLocalTaxInfo5(@Nullable LocalTaxInfo localTaxInfo5) {
        this.localTaxInfo5 = localTaxInfo5;
    }

    /**
     * Null when the item has no originating event; the getter returns whatever was last set.
     */
    public void setSourceEventId(@Nullable Guid sourceEventId) {
        this.sourceEventId = sourceEventId;
    }

    public @Nullable Guid getSourceEventId() {
        return sourceEventId;
    }
}
