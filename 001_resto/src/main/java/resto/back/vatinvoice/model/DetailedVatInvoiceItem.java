/*
 * Persistent line of a VAT invoice that adds the figures of a dish to the item data handled by
 * AbstractVatInvoiceItem (id, number, description, tax category): discount, increase, dish sum and
 * dish amount, plus an optional position code. The entity is mapped with field access, so the
 * persistence layer reads and writes the fields directly rather than through the getters and
 * setters. The four numeric fields are marked non-null for bean validation and static analysis,
 * while the position code may stay null.
 */
package resto.back.vatinvoice.model;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.store.TaxCategory;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;

@Entity
@Access(AccessType.FIELD)
public class DetailedVatInvoiceItem extends AbstractVatInvoiceItem {
    /**
     * The non-null markers are checked only by bean validation and static analysis; neither the
     * constructor nor the setters reject null at runtime.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal discountSum;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal increaseSum;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal dishSum;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal dishAmount;
    /**
     * Optional and may be null through both the constructor and the setter, unlike the numeric
     * fields.
     */
    @DefaultNull
    @Nullable
    private String positionCode;

    /**
     * No-argument constructor for the persistence layer; it leaves the numeric fields null,
     * despite their non-null markers, until the entity is loaded.
     */
    @ConstructorWithoutArgs
    protected DetailedVatInvoiceItem() {
    }

    /**
     * The first four arguments go to the superclass constructor; the rest are stored as passed.
     */
    public DetailedVatInvoiceItem(@org.jetbrains.annotations.NotNull Guid id, int num, @Nullable String description, @Nullable TaxCategory taxCategory,
                                  @org.jetbrains.annotations.NotNull BigDecimal discountSum, @org.jetbrains.annotations.NotNull BigDecimal increaseSum,
                                  @org.jetbrains.annotations.NotNull BigDecimal dishSum, @org.jetbrains.annotations.NotNull BigDecimal dishAmount, @Nullable String positionCode) {
        super(id, num, description, taxCategory);
        this.discountSum = discountSum;
        this.increaseSum = increaseSum;
        this.dishSum = dishSum;
        this.dishAmount = dishAmount;
        this.positionCode = positionCode;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getDiscountSum() {
        return discountSum;
    }

    public void setDiscountSum(@org.jetbrains.annotations.NotNull BigDecimal discountSum) {
        this.discountSum = discountSum;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getIncreaseSum() {
        return increaseSum;
    }

    public void setIncreaseSum(@org.jetbrains.annotations.NotNull BigDecimal increaseSum) {
        this.increaseSum = increaseSum;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getDishSum() {
        return dishSum;
    }

    public void setDishSum(@org.jetbrains.annotations.NotNull BigDecimal dishSum) {
        this.dishSum = dishSum;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getDishAmount() {
        return dishAmount;
    }

    public void setDishAmount(@org.jetbrains.annotations.NotNull BigDecimal dishAmount) {
        this.dishAmount = dishAmount;
    }

    @Nullable
    public String getPositionCode() {
        return positionCode;
    }

    public void setPositionCode(@Nullable String positionCode) {
        this.positionCode = positionCode;
    }
}
