/*
 * Maps a tax category, identified by its Guid, together with a tax percent, onto the fiscal
 * register tax item to use for it. It is an embedded data value: the no-argument constructor
 * serves the persistence layer, while the other constructor and the setters fill the same three
 * fields. Equality and hashing cover all three fields, and the nested item is compared through its
 * own equals.
 */
package resto.devices;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.Guid;
import resto.utils.DecimalUtils;

@DataClassEntityField
public class TaxCategoryToTaxItemMapping {

    /**
     * Unlike the other two fields, this id has no non-null contract, and equals and hashCode
     * accept null for it through Objects.
     */
    private Guid taxCategoryId;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal taxPercent;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private FiscalRegisterTaxItem taxItem;

    //  Конструктор для ORM
    @ConstructorWithoutArgs
    protected TaxCategoryToTaxItemMapping() {
        taxCategoryId = null;
        taxPercent = null;
        taxItem = null;
    }

    public TaxCategoryToTaxItemMapping(Guid taxCategoryId, @org.jetbrains.annotations.NotNull BigDecimal taxPercent, @org.jetbrains.annotations.NotNull FiscalRegisterTaxItem taxItem) {
        this.taxCategoryId = taxCategoryId;
        this.taxPercent = taxPercent;
        this.taxItem = taxItem;
    }

    public Guid getTaxCategoryId() {
        return taxCategoryId;
    }

    public void setTaxCategoryId(Guid taxCategoryId) {
        this.taxCategoryId = taxCategoryId;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getTaxPercent() {
        return taxPercent;
    }

    public void setTaxPercent(@org.jetbrains.annotations.NotNull BigDecimal taxPercent) {
        this.taxPercent = taxPercent;
    }

    @org.jetbrains.annotations.NotNull
    public FiscalRegisterTaxItem getTaxItem() {
        return taxItem;
    }

    public void setTaxItem(@org.jetbrains.annotations.NotNull FiscalRegisterTaxItem taxItem) {
        this.taxItem = taxItem;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        TaxCategoryToTaxItemMapping that = (TaxCategoryToTaxItemMapping) o;
        // As in FiscalRegisterTaxItem, the percent is compared with DecimalUtils.areEqual and
        // hashed with DecimalUtils.hashCode. This keeps equals and hashCode in agreement, so a
        // change to either must be mirrored in the other.
        return Objects.equals(taxCategoryId, that.taxCategoryId) &&
                DecimalUtils.areEqual(taxPercent, that.taxPercent) &&
                Objects.equals(taxItem, that.taxItem);
    }

    @Override
    public int hashCode() {
        return Objects.hash(taxCategoryId, DecimalUtils.hashCode(taxPercent), taxItem);
    }

    @Override
    public String toString() {
        // The string is built with Guava's MoreObjects helper, and the taxItem entry prints
        // through that item's own toString.
        return MoreObjects.toStringHelper(this)
                .add("taxCategoryId", taxCategoryId)
                .add("taxPercent", taxPercent)
                .add("taxItem", taxItem)
                .toString();
    }
}
