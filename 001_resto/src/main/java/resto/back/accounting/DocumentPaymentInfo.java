/*
 * Holds an immutable pair of values for a source document: the amount still to be paid and, once
 * that amount is fully settled, the date of the last settling transaction. Equality and hashing
 * read the sum through DecimalUtils helpers and the date through Objects, and toString prints both
 * fields.
 */
package resto.back.accounting;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

/**
 * Дополнительные данные по исходному документу.
 */
@DataClass
public class DocumentPaymentInfo {
    /** Сумма, подлежащая оплате, т.е. сумма, подлежащая переводу со счета "Прочие дебиторы" на текущий счет. */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final BigDecimal sumToPay;

    /** Дата последней проводки, погашающей такую задолженность,
     *  если сумма, подлежащая оплате, полностью погашена. */
    @Nullable
    private final Date lastTransactionDate;

    /**
     * Both fields stay null here, so getSumToPay can return null on an instance built this way
     * despite its annotation.
     */
    @ConstructorWithoutArgs
    protected DocumentPaymentInfo() {
        this.sumToPay = null;
        this.lastTransactionDate = null;
    }

    public DocumentPaymentInfo(@org.jetbrains.annotations.NotNull BigDecimal sumToPay, @Nullable Date lastTransactionDate) {
        this.sumToPay = sumToPay;
        this.lastTransactionDate = DateUtils.copyDate(lastTransactionDate);
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getSumToPay() {
        return sumToPay;
    }

    @Nullable
    public Date getLastTransactionDate() {
        // Returns the stored Date instance itself, so a caller that mutates it changes this
        // object's state and its hash code.
        return lastTransactionDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DocumentPaymentInfo that = (DocumentPaymentInfo) o;

        // The sum is compared with DecimalUtils.areEqual rather than BigDecimal.equals, and
        // hashCode below uses DecimalUtils.hashCode for the same field.
        return DecimalUtils.areEqual(sumToPay, that.sumToPay) &&
               Objects.equals(lastTransactionDate, that.lastTransactionDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(DecimalUtils.hashCode(sumToPay), lastTransactionDate);
    }

    @Override
    public String toString() {
        // The date is printed under the label "fullPaymentDate", not under its field name.
        return MoreObjects.toStringHelper(this)
            .add("sumToPay", sumToPay)
            .add("fullPaymentDate", lastTransactionDate)
            .toString();
    }
}
