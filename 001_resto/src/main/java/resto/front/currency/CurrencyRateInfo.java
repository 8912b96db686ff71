/*
 * Holds an embeddable value pairing an optional currency with a rate, and both are null by
 * default. Equality and hashing go through DecimalUtils for the rate and plain equality for the
 * currency. Ordering returns 0 for equal values and otherwise compares the rates alone.
 */
package resto.front.currency;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.utils.DecimalUtils;

@Embeddable
@Access(AccessType.FIELD)
@DataClassEntityField
public class CurrencyRateInfo implements Comparable<CurrencyRateInfo> {

    /**
     * The currency is stored through the ReferenceEntityType Hibernate type.
     */
    @DefaultNull
    @Nullable
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private CurrencyEntity currency;

    @DefaultNull
    @Nullable
    private BigDecimal currencyRate;

    /**
     * Leaves both fields null.
     */
    public CurrencyRateInfo() {
    }


    public CurrencyRateInfo(CurrencyEntity currency, BigDecimal currencyRate) {
        this.currency = currency;
        this.currencyRate = currencyRate;
    }

    @Nullable
    public CurrencyEntity getCurrency() {
        return currency;
    }

    public void setCurrency(@Nullable CurrencyEntity currency) {
        this.currency = currency;
    }

    @Nullable
    public BigDecimal getCurrencyRate() {
        return currencyRate;
    }

    public void setCurrencyRate(@Nullable BigDecimal currencyRate) {
        this.currencyRate = currencyRate;
    }

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CurrencyRateInfo that = (CurrencyRateInfo) o;
        // Reads the other side through its getters, and DecimalUtils decides rate equality.
        return Objects.equals(currency, that.getCurrency())
                && DecimalUtils.areEqual(currencyRate, that.getCurrencyRate());
    }

    @Override
    public int hashCode() {
        // The rate is hashed through DecimalUtils.hashCode, which pairs with the
        // DecimalUtils.areEqual test in equals.
        return Objects.hash(
                currency,
                DecimalUtils.hashCode(currencyRate));
    }

    @Override
    public int compareTo(CurrencyRateInfo o) {
        if (this.equals(o)) {
            return 0;
        }

        // The currency plays no part here, so two infos with different currencies and numerically
        // equal rates compare as 0 even though equals is false.
        return this.currencyRate.compareTo(o.getCurrencyRate());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).
                add("currency", currency).
                add("currencyRate", currencyRate).
                toString();
    }
}
