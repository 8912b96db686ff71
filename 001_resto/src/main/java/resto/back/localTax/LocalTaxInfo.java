/*
 * An embeddable value holding a local tax reference with its rate and amount, plus an optional VAT
 * rate and VAT amount that must be set or unset together. The static sum combines two instances
 * after checking both with isValid and comparing their tax and rates, while validate checks one
 * instance against an expected tax. Both read the strict-validation flag from RestoProperties
 * through the service locator on every call: when it is on, sum throws and validate records errors
 * in ValidationInfo; when it is off, both only log. The sum, negate and clone methods build new
 * objects that share the same localTax and BigDecimal references.
 */
package resto.back.localTax;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.back.store.WithLocalTaxInfo;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultNumber;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;
import resto.validate.ValidationInfo;

/**
 * Встраиваемые данные о местном налоге: ставка и сумма, а также необязательные ставка и сумма НДС.
 */
@Embeddable
@Access(AccessType.FIELD)
@DataClassEntityField
public class LocalTaxInfo implements Cloneable {

    /**
     * Receives the error reports that sum and validate write when strict validation is off.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Final and assigned only in constructors, so the tax of an instance never changes after
     * creation.
     */
    @javax.validation.constraints.NotNull
    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private final LocalTax localTax;
    @javax.validation.constraints.NotNull
    @NotNull
    @DefaultNumber(0)
    private BigDecimal percent;
    @javax.validation.constraints.NotNull
    @NotNull
    @DefaultNumber(0)
    private BigDecimal sum;
    /**
     * vatPercent and vatSum form a pair: isValid returns false when exactly one of them is null,
     * and validate reports that case.
     */
    @Nullable
    @DefaultNumber(0)
    private BigDecimal vatPercent;
    @Nullable
    @DefaultNumber(0)
    private BigDecimal vatSum;

    /**
     * Leaves every field null, so an instance built this way fails isValid until its fields are
     * filled. With field access, persistence writes the fields directly rather than through the
     * setters.
     */
    @ConstructorWithoutArgs
    protected LocalTaxInfo() {
        localTax = null;
        percent = null;
        sum = null;
    }

    /**
     * The VAT fields stay null, which isValid accepts because both members of the pair are absent.
     */
    public LocalTaxInfo(@NotNull LocalTax localTax, @NotNull BigDecimal percent, @NotNull BigDecimal sum) {
        this.localTax = localTax;
        this.percent = percent;
        this.sum = sum;
    }

    public LocalTaxInfo(
            @NotNull LocalTax localTax,
            @NotNull BigDecimal percent,
            @NotNull BigDecimal sum,
            @Nullable BigDecimal vatPercent,
            @Nullable BigDecimal vatSum
    ) {
        this.localTax = localTax;
        this.percent = percent;
        this.sum = sum;
        this.vatPercent = vatPercent;
        this.vatSum = vatSum;
    }

    @NotNull
    public LocalTax getLocalTax() {
        return localTax;
    }

    @NotNull
    public BigDecimal getPercent() {
        return percent;
    }

    /**
     * The setters do no checks, so passing null here makes isValid return false.
     */
    public void setPercent(@NotNull BigDecimal percent) {
        this.percent = percent;
    }

    @NotNull
    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(@NotNull BigDecimal sum) {
        this.sum = sum;
    }

    @Nullable
    public BigDecimal getVatPercent() {
        return vatPercent;
    }

    public void setVatPercent(@Nullable BigDecimal vatPercent) {
        this.vatPercent = vatPercent;
    }

    @Nullable
    public BigDecimal getVatSum() {
        return vatSum;
    }

    public void setVatSum(@Nullable BigDecimal vatSum) {
        this.vatSum = vatSum;
    }

    /**
     * Складывает два объекта {@code LocalTaxInfo}.
     * Если один из объектов {@code null}, возвращает копию другого (при вычитании {@code second} — с обратным знаком).
     * Возвращается новый объект либо {@code null}.
     * <p>
     * Если один из объектов невалиден или их налоги и ставки не совпадают, при включенной строгой проверке
     * будет выброшено исключение, иначе ошибка логируется и возвращается:
     * <ul>
     * <li> {@code null}, если оба объекта невалидны,
     * <li> копия валидного объекта, если невалиден только один из них,
     * <li> копия {@code first}, если налоги или ставки не совпадают.
     * </ul>
     *
     * @param first                сумма
     * @param second               слагаемое
     * @param parentFieldName      имя поля родительского класса для логирования ошибок (например, {@code payment})
     * @param negateSecond         операция {@code first + second} или {@code first - second}
     * @param firstParent          родительский класс {@code first} для логирования ошибок
     * @param secondParent         родительский класс {@code second} для логирования ошибок
     * @throws RestoException выбрасывается, если {@link #isValid()} возвращает {@code false} или налоги и ставки
     *                        не совпадают, и включена проверка в
     *                        {@link RestoProperties#isLocalTaxStrictValidationEnabled()}
     */
    @Nullable
    public static LocalTaxInfo sum(
            @Nullable LocalTaxInfo first,
            @Nullable LocalTaxInfo second,
            boolean negateSecond,
            @NotNull String parentFieldName,
            @Nullable WithLocalTaxInfo firstParent,
            @Nullable WithLocalTaxInfo secondParent
    ) {
        // Nothing to combine, so the result is null whatever the flag is.
        if (first == null && second == null) {
            return null;
        }
        // && binds tighter than ||, so this fires when a non-null operand is invalid. A null
        // operand never counts as invalid here.
        if (first != null && !first.isValid() || second != null && !second.isValid()) {
            if (RestoServiceLocator.get(RestoProperties.class).isLocalTaxStrictValidationEnabled()) {
                throw RestoException.format(
                        "Attempt to sum invalid %s. first: %s, second: %s, first holder: %s, second holder: %s",
                        parentFieldName, first, second, firstParent, secondParent);
            } else {
                LOG.error.format(
                        "Attempt to sum invalid %s. first: %s, second: %s, first holder: %s, second holder: %s",
                        parentFieldName, first, second, firstParent, secondParent);

                // In lenient mode an invalid operand is dropped rather than added.
                if (first != null && !first.isValid() && second != null && !second.isValid()) {
                    return null;
                }
                // Only first is invalid, so the result is the second operand, negated when
                // subtracting. For example, second.sum = 10 with negateSecond gives sum -10.
                if (first != null && !first.isValid()) {
                    return second != null ? negateSecond ? second.negate() : second.clone() : null;
                } else {
                    // Reached when second is the invalid one, so a copy of first is returned, or
                    // null if first is absent.
                    return first != null ? first.clone() : null;
                }
            }
        }

        // From here on every non-null operand is valid, and at most one is null. When first is
        // null, subtraction returns the negated second, i.e. 0 - second.
        if (first == null) {
            return negateSecond ? second.negate() : second.clone();
        }

        if (second == null) {
            return first.clone();
        }

        // Amounts are added only when the tax objects are equal and both rates match under
        // DecimalUtils.areEqual.
        if (first.localTax.equals(second.localTax)
                && DecimalUtils.areEqual(first.percent, second.percent)
                && DecimalUtils.areEqual(first.vatPercent, second.vatPercent)) {

            // Example: first.sum = 100, second.sum = 30 and negateSecond give 100 + (-30) = 70.
            var sum = negateSecond ? first.sum.add(second.sum.negate()) : first.sum.add(second.sum);

            // If either operand has no VAT amount, the result's vatSum stays null.
            BigDecimal vatSum = null;
            if (first.vatSum != null && second.vatSum != null) {
                vatSum = negateSecond ? first.vatSum.add(second.vatSum.negate()) : first.vatSum.add(second.vatSum);
            }

            // The tax and both rates are taken from first, since they were just checked to match
            // second.
            return new LocalTaxInfo(first.localTax, first.percent, sum, first.vatPercent, vatSum);

        } else {
            // The operands differ in tax or rate, so their amounts cannot be merged.
            if (RestoServiceLocator.get(RestoProperties.class).isLocalTaxStrictValidationEnabled()) {
                throw RestoException.format(
                        "Attempt to sum %s of different types. first: %s, second: %s, first holder: %s, second holder: %s",
                        parentFieldName, first, second, firstParent, secondParent);
            } else {
                LOG.error.format(
                        "Attempt to sum %s of different types. first: %s, second: %s, first holder: %s, second holder: %s",
                        parentFieldName, first, second, firstParent, secondParent);

                // In lenient mode second is ignored entirely, and first is returned unchanged as a
                // copy.
                return first.clone();
            }
        }
    }

    /**
     * Создает новый объект противоположного знака.
     */
    @NotNull
    public LocalTaxInfo negate() {
        // Keeps the tax and both rates and flips only the amounts. For example, sum 5 and vatSum 1
        // become -5 and -1, while a null vatSum stays null.
        return new LocalTaxInfo(
                localTax,
                percent,
                sum.negate(),
                vatPercent,
                vatSum == null ? null : vatSum.negate());
    }

    /**
     * Valid means the tax, rate and amount are all present and the VAT rate and VAT amount are
     * either both set or both null. sum relies on this to skip its null checks.
     */
    public boolean isValid() {
        if (localTax == null || percent == null || sum == null) {
            return false;
        }
        if ((vatSum == null && vatPercent != null) || (vatSum != null && vatPercent == null)) {
            return false;
        }
        return true;
    }

    /**
     * Валидация на сопоставимость ставок и сумм местного налога.
     * При включенной строгой проверке ошибки добавляются в {@code info}, иначе только логируются.
     *
     * @param info                  результат работы валидации
     * @param errorPrefix           префикс сообщения, например: у {@code PrintedCheck} i-я {@code Payment} в {@code payments}
     * @param parentFieldName       имя родительского поля, например: {@code payments[i]#localTaxInfo}
     * @param expectedLocalTax      местный налог, настроенный в {@code Corporation#localTaxSettings}.
     *                              проверяется, что {@link LocalTaxInfo#localTax} и он либо оба {@code null},
     *                              либо имеют одинаковый id
     */
    public void validate(
            @NotNull ValidationInfo info,
            @NotNull String errorPrefix,
            @NotNull String parentFieldName,
            @Nullable LocalTax expectedLocalTax
    ) {
        // The flag is read once per call. It decides whether each problem below goes into info or
        // only into the log.
        var isThrowingErrors = RestoServiceLocator.get(RestoProperties.class).isLocalTaxStrictValidationEnabled();
        // The checks do not return early, so one call can report several problems, such as a null
        // percent together with an unpaired VAT field.
        if (localTax == null) {
            if (isThrowingErrors) {
                info.error("%s %s.localTax is null".formatted(errorPrefix, parentFieldName));
            } else {
                LOG.error.format("%s %s.localTax is null", errorPrefix, parentFieldName);
            }
        }
        if (percent == null) {
            if (isThrowingErrors) {
                info.error("%s %s.percent is null".formatted(errorPrefix, parentFieldName));
            } else {
                LOG.error.format("%s %s.percent is null", errorPrefix, parentFieldName);
            }
        }
        if (sum == null) {
            if (isThrowingErrors) {
                info.error("%s %s.sum is null".formatted(errorPrefix, parentFieldName));
            } else {
                LOG.error.format("%s %s.sum is null", errorPrefix, parentFieldName);
            }
        }
        if (vatSum == null && vatPercent != null) {
            if (isThrowingErrors) {
                info.error("%s %s.vatSum is null, but %s.vatPercent is not null".formatted(
                        errorPrefix, parentFieldName, parentFieldName));
            } else {
                LOG.error.format("%s %s.vatSum is null, but %s.vatPercent is not null",
                        errorPrefix, parentFieldName, parentFieldName);
            }
        }
        if (vatSum != null && vatPercent == null) {
            if (isThrowingErrors) {
                info.error("%s %s.vatSum is not null, but %s.vatPercent is null".formatted(
                        errorPrefix, parentFieldName, parentFieldName));
            } else {
                LOG.error.format("%s %s.vatSum is not null, but %s.vatPercent is null",
                        errorPrefix, parentFieldName, parentFieldName);
            }
        }

        // Passes when both taxes are null or both have equal ids. Unlike sum, the comparison uses
        // getId rather than LocalTax.equals. A null localTax is reported both above and here when
        // an expected tax is configured.
        if ((
                localTax == null && expectedLocalTax != null
                        || localTax != null && expectedLocalTax == null
                        || (
                        localTax != null && expectedLocalTax != null
                                && !localTax.getId().equals(expectedLocalTax.getId())
                )
        )) {
            if (isThrowingErrors) {
                info.error("%s %s.localTax is %s, but configured in Corporation#localTaxSettings is %s"
                        .formatted(errorPrefix, parentFieldName, localTax, expectedLocalTax));
            } else {
                LOG.error.format("%s %s.localTax is %s, but configured in Corporation#localTaxSettings is %s",
                        errorPrefix, parentFieldName, localTax, expectedLocalTax);
            }
        }
    }

    /**
     * Null-safe equality: two nulls are equal, null against non-null is not, and otherwise the
     * instance equals decides.
     */
    public static boolean equals(@Nullable LocalTaxInfo first, @Nullable LocalTaxInfo second) {
        return first == null && second == null || first != null && first.equals(second);
    }

    /**
     * Compares the tax with equals and every decimal field through DecimalUtils.areEqual, the same
     * rule that sum uses to match rates.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocalTaxInfo that = (LocalTaxInfo) o;
        return localTax.equals(that.localTax)
                && DecimalUtils.areEqual(percent, that.percent)
                && DecimalUtils.areEqual(sum, that.sum)
                && DecimalUtils.areEqual(vatPercent, that.vatPercent)
                && DecimalUtils.areEqual(vatSum, that.vatSum);
    }

    /**
     * Hashes each decimal through DecimalUtils.hashCode rather than BigDecimal.hashCode, so that
     * it follows the same comparison rule as equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(localTax, DecimalUtils.hashCode(percent), DecimalUtils.hashCode(sum),
                DecimalUtils.hashCode(vatPercent), DecimalUtils.hashCode(vatSum));
    }

    /**
     * sum and the log messages in validate use this text to show the operands.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("localTax", localTax)
                .add("percent", percent)
                .add("sum", sum)
                .add("vatPercent", vatPercent)
                .add("vatSum", vatSum)
                .toString();
    }

    /**
     * Builds a fresh instance through the constructor instead of Object.clone. The copy shares the
     * localTax reference and the immutable BigDecimal values, so later setter calls on either
     * object do not affect the other.
     */
    @NotNull
    @Override
    public LocalTaxInfo clone() {
        return new LocalTaxInfo(localTax, percent, sum, vatPercent, vatSum);
    }
}
