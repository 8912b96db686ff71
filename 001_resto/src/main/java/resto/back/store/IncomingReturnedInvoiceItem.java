/*
 * A persisted line of an incoming returned invoice that extends the generic invoice item with a
 * producer, an income price and income sum, an optional product size, an amount factor, a
 * split-VAT flag and five optional local-tax slots. The public constructor hands the shared
 * invoice data to the superclass and then sets these extra fields before calling
 * recomputeAndUpdatePriceWithoutNds. Most other members are plain accessors that satisfy the
 * WithProducer, AssemblyWriteoffItem, WithSplitVat and WithLocalTaxInfo interfaces. The
 * assembly-chart corrections required by AssemblyWriteoffItem are not stored: reading them yields
 * null and writing them throws.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Map;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.localTax.LocalTaxInfo;
import resto.back.store.producer.WithProducer;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.front.User;

@Entity
@Access(AccessType.FIELD)
public class IncomingReturnedInvoiceItem extends AbstractInvoiceItem<IncomingReturnedInvoice>
        implements WithProducer, AssemblyWriteoffItem, WithSplitVat, WithLocalTaxInfo
{
    /**
     * Nullable reference to the producing user, exposed through WithProducer; the column defaults
     * to null, so rows without a producer stay valid.
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private
    @Nullable
    User producer;

    /**
     * Income price and income sum are required by validation, and the public constructor demands
     * non-null values for both.
     */
    @NotNull
    private @org.jetbrains.annotations.NotNull BigDecimal incomePrice;
    @NotNull
    private @org.jetbrains.annotations.NotNull BigDecimal incomeSum;

    /**
     * Optional size of the product on this line; null means no size is chosen.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private
    @Nullable
    ProductSize productSize;

    /**
     * Required factor applied to the amount; it is part of the AssemblyWriteoffItem contract
     * through its overridden accessors.
     */
    @NotNull
    private @org.jetbrains.annotations.NotNull BigDecimal amountFactor;

    /**
     * JPA needs a no-argument constructor to instantiate entities; the fields start as null here,
     * so their NotNull contracts hold only once the entity has been populated.
     */
    @ConstructorWithoutArgs
    protected IncomingReturnedInvoiceItem() {
        this.producer = null;
        this.incomePrice = null;
        this.incomeSum = null;
        this.productSize = null;
        this.amountFactor = null;
    }

    /**
     * Off by default, which matches the default value of a primitive boolean.
     */
    @DefaultBool(false)
    private boolean splitVat;

    /**
     * Five fixed embedded local-tax slots, each null by default; a document with more than five
     * local taxes has nowhere else on this item to store them.
     */
    @Embedded
    @DefaultNull
    private @Nullable LocalTaxInfo localTaxInfo1;
    @Embedded
    @DefaultNull
    private @Nullable LocalTaxInfo localTaxInfo2;
    @Embedded
    @DefaultNull
    private @Nullable LocalTaxInfo localTaxInfo3;
    @Embedded
    @DefaultNull
    private @Nullable LocalTaxInfo localTaxInfo4;
    @Embedded
    @DefaultNull
    private @Nullable LocalTaxInfo localTaxInfo5;

    public IncomingReturnedInvoiceItem(int num,
                                       @org.jetbrains.annotations.NotNull Product product,
                                       Store store,
                                       @org.jetbrains.annotations.NotNull BigDecimal price,
                                       @org.jetbrains.annotations.NotNull BigDecimal amount,
                                       @Nullable BigDecimal sum,
                                       @Nullable MeasureUnit priceContainerUnit,
                                       @Nullable MeasureUnit amountContainerUnit,
                                       @Nullable Guid containerId,
                                       @org.jetbrains.annotations.NotNull IncomingReturnedInvoice incomingInvoice,

                                       @Nullable User producer,
                                       @org.jetbrains.annotations.NotNull BigDecimal incomePrice,
                                       @org.jetbrains.annotations.NotNull BigDecimal incomeSum,
                                       @Nullable ProductSize productSize,
                                       @org.jetbrains.annotations.NotNull BigDecimal amountFactor) {

        // The superclass is built first with the common invoice-line data, including the owning
        // returned invoice.
        super(num, product, store, price, amount, sum, priceContainerUnit, amountContainerUnit, containerId, incomingInvoice);

        this.producer = producer;
        this.incomePrice = incomePrice;
        this.incomeSum = incomeSum;
        this.productSize = productSize;
        this.amountFactor = amountFactor;

        // Runs last, after every subclass field has been assigned, so any recomputation that reads
        // them sees the constructor values instead of null.
        recomputeAndUpdatePriceWithoutNds();
    }

    @Override
    public @Nullable User getProducer() {
        return producer;
    }

    @Override
    public void setProducer(@Nullable User producer) {
        this.producer = producer;
    }

    public @org.jetbrains.annotations.NotNull BigDecimal getIncomePrice() {
        return incomePrice;
    }

    public void setIncomePrice(@org.jetbrains.annotations.NotNull BigDecimal incomePrice) {
        this.incomePrice = incomePrice;
    }

    public @org.jetbrains.annotations.NotNull BigDecimal getIncomeSum() {
        return incomeSum;
    }

    public void setIncomeSum(@org.jetbrains.annotations.NotNull BigDecimal incomeSum) {
        this.incomeSum = incomeSum;
    }

    @Override
    public @Nullable ProductSize getProductSize() {
        return productSize;
    }

    @Override
    public void setProductSize(@Nullable ProductSize productSize) {
        this.productSize = productSize;
    }

    @Override
    public @org.jetbrains.annotations.NotNull BigDecimal getAmountFactor() {
        return amountFactor;
    }

    @Override
    public void setAmountFactor(@org.jetbrains.annotations.NotNull BigDecimal amountFactor) {
        this.amountFactor = amountFactor;
    }

    /**
     * The result is always null, so callers of the AssemblyWriteoffItem interface must treat this
     * item as having no corrected chart.
     */
    @Override
    public @Nullable Map<Product, BigDecimal> getCorrectedAssemblyChartItems() {
        //empty method only for implementing of interface
        return null;
    }

    /**
     * Always throws, so code that handles assembly write-off items generically must not try to set
     * corrections on this type.
     */
    @Override
    public void setCorrectedAssemblyChartItems(@Nullable Map<Product, BigDecimal> correctedAssemblyChartItems) {
        throw new UnsupportedOperationException();
    }

    @Override public boolean isSplitVat() {
        return splitVat;
    }

    public void setSplitVat(boolean splitVat) {
        this.splitVat = splitVat;
    }

    @Override @Nullable public LocalTaxInfo getLocalTaxInfo1() {
        return localTaxInfo1;
    }

    @Override public void setLocalTaxInfo1(@Nullable LocalTaxInfo localTaxInfo) {
        this.localTaxInfo1 = localTaxInfo;
    }

    @Override @Nullable public LocalTaxInfo getLocalTaxInfo2() {
        return localTaxInfo2;
    }

    @Override public void setLocalTaxInfo2(@Nullable LocalTaxInfo localTaxInfo) {
        this.localTaxInfo2 = localTaxInfo;
    }

    @Override @Nullable public LocalTaxInfo getLocalTaxInfo3() {
        return localTaxInfo3;
    }

    @Override public void setLocalTaxInfo3(@Nullable LocalTaxInfo localTaxInfo) {
        this.localTaxInfo3 = localTaxInfo;
    }

    @Override @Nullable public LocalTaxInfo getLocalTaxInfo4() {
        return localTaxInfo4;
    }

    @Override public void setLocalTaxInfo4(@Nullable LocalTaxInfo localTaxInfo) {
        this.localTaxInfo4 = localTaxInfo;
    }

    @Override @Nullable public LocalTaxInfo getLocalTaxInfo5() {
        return localTaxInfo5;
    }

    @Override public void setLocalTaxInfo5(@Nullable LocalTaxInfo localTaxInfo) {
        this.localTaxInfo5 = localTaxInfo;
    }
}
