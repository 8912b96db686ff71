/*
 * Holds one tax entry of a fiscal register as an embedded data value: an identifier, a display
 * name, a percentage and two flags, taxable and calculated. The annotations give the persistence
 * layer a default for each field. The no-argument constructor serves that layer, while the full
 * constructor and the setters are for ordinary code. Equality covers all five fields, so two items
 * built separately match when their contents do.
 */
package resto.devices;

import java.math.BigDecimal;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.utils.DecimalUtils;

@DataClassEntityField
public class FiscalRegisterTaxItem {

    @DefaultBool(true)
    private boolean isTaxable;
    @DefaultBool(false)
    private boolean isCalculated;

    @DefaultString("")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String taxId;

    @DefaultNumber(0)
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal taxPercent;

    @DefaultString("")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String taxName;


    //  Конструктор для ORM
    @ConstructorWithoutArgs
    protected FiscalRegisterTaxItem() {
        // These fields stay null here, so the non-null contracts on the getters hold only once the
        // persistence layer has filled them.
        taxId = null;
        taxPercent = null;
        taxName = null;
    }

    public FiscalRegisterTaxItem(boolean isTaxable, boolean isCalculated,
                                 @org.jetbrains.annotations.NotNull String taxId,
                                 @org.jetbrains.annotations.NotNull BigDecimal taxPercent,
                                 @org.jetbrains.annotations.NotNull String taxName) {
        this.isTaxable = isTaxable;
        this.isCalculated = isCalculated;
        this.taxId = taxId;
        this.taxPercent = taxPercent;
        this.taxName = taxName;
    }

    public boolean isTaxable() {
        return isTaxable;
    }

    public void setIsTaxable(boolean taxable) {
        isTaxable = taxable;
    }

    public boolean isCalculated() {
        return isCalculated;
    }

    public void setIsCalculated(boolean calculated) {
        isCalculated = calculated;
    }

    @org.jetbrains.annotations.NotNull
    public String getTaxId() {
        return taxId;
    }

    public void setTaxId(@org.jetbrains.annotations.NotNull String taxId) {
        this.taxId = taxId;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getTaxPercent() {
        return taxPercent;
    }

    public void setTaxPercent(@org.jetbrains.annotations.NotNull BigDecimal taxPercent) {
        this.taxPercent = taxPercent;
    }

    @org.jetbrains.annotations.NotNull
    public String getTaxName() {
        return taxName;
    }

    public void setTaxName(@org.jetbrains.annotations.NotNull String taxName) {
        this.taxName = taxName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        FiscalRegisterTaxItem that = (FiscalRegisterTaxItem) o;
        // taxPercent goes through DecimalUtils.areEqual instead of BigDecimal.equals, and hashCode
        // uses the matching DecimalUtils.hashCode. The two must change together, because objects
        // that are equal must also hash alike.
        return Objects.equals(isTaxable, that.isTaxable) &&
                Objects.equals(isCalculated, that.isCalculated) &&
                Objects.equals(taxId, that.taxId) &&
                DecimalUtils.areEqual(taxPercent, that.taxPercent) &&
                Objects.equals(taxName, that.taxName);
    }


    @Override
    public int hashCode() {
        return Objects.hash(isTaxable, isCalculated, taxId, DecimalUtils.hashCode(taxPercent), taxName);
    }

    @Override
    public String toString() {
        // Each flag prints as one letter, 'T' or 'C' when it is set and '_' when it is not. A
        // taxable item that is not yet calculated therefore shows 'T_' before its formatted
        // percent, and a null percent prints as null.
        return String.format("(taxId=%s, '%s' (%s%s %s)",
                taxId, taxName, isTaxable ? "T" : "_", isCalculated ? "C" : "_", taxPercent == null ? null : DecimalUtils.formatPercent(taxPercent));
    }

}
