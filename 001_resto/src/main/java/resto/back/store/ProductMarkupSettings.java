/*
 * Holds a product's markup percent as an entity data field. Equality and hashing use DecimalUtils
 * on the percent rather than BigDecimal's scale-sensitive equals. Unlike ProductKey, the value is
 * stored without stripping trailing zeros.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import resto.db.DataClassEntityField;
import resto.utils.DecimalUtils;

@DataClassEntityField
public class ProductMarkupSettings {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final BigDecimal markupPercent;

    /**
     * No-argument constructor for reflective instantiation; it leaves the percent null despite the
     * NotNull annotations.
     */
    @SuppressWarnings("unused")
    protected ProductMarkupSettings() {
        markupPercent = null;
    }

    public ProductMarkupSettings(@org.jetbrains.annotations.NotNull final BigDecimal markupPercent) {
        this.markupPercent = markupPercent;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getMarkupPercent() {
        return markupPercent;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final ProductMarkupSettings that = (ProductMarkupSettings) o;
        return DecimalUtils.areEqual(markupPercent, that.markupPercent);
    }

    @Override
    public int hashCode() {
        return DecimalUtils.hashCode(markupPercent);
    }
}
