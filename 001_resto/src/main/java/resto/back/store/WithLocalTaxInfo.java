/*
 * An interface for objects that carry up to five nullable local tax slots, with static helpers
 * that work on all five slots in the same way. Slot N of one holder is always paired with slot N
 * of another holder, or with the corporation's local tax setting N. The helpers test whether any
 * slot is set and copy or accumulate slots between holders through LocalTaxInfo.sum. They also
 * total VAT and sum-plus-VAT, validate set slots and compare holders slot by slot.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.localTax.LocalTaxInfo;
import resto.chain.corporation.Corporation;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.utils.Aggregators;
import resto.validate.ValidationInfo;

/**
 * Implementors only store the five slots; all arithmetic, validation and comparison live in the
 * static helpers below.
 */
public interface WithLocalTaxInfo {
    @Nullable LocalTaxInfo getLocalTaxInfo1();
    void setLocalTaxInfo1(@Nullable LocalTaxInfo localTaxInfo1);

    @Nullable LocalTaxInfo getLocalTaxInfo2();
    void setLocalTaxInfo2(@Nullable LocalTaxInfo localTaxInfo2);

    @Nullable LocalTaxInfo getLocalTaxInfo3();
    void setLocalTaxInfo3(@Nullable LocalTaxInfo localTaxInfo3);

    @Nullable LocalTaxInfo getLocalTaxInfo4();
    void setLocalTaxInfo4(@Nullable LocalTaxInfo localTaxInfo4);

    @Nullable LocalTaxInfo getLocalTaxInfo5();
    void setLocalTaxInfo5(@Nullable LocalTaxInfo localTaxInfo5);

    /**
     * Returns true as soon as one slot is non-null and false only when all five are null, so an
     * empty holder can be told apart from one whose slots hold zero amounts.
     */
    static boolean hasAnyNotNullInfo(@NotNull WithLocalTaxInfo localTaxInfo) {
        return localTaxInfo.getLocalTaxInfo1() != null
                || localTaxInfo.getLocalTaxInfo2() != null
                || localTaxInfo.getLocalTaxInfo3() != null
                || localTaxInfo.getLocalTaxInfo4() != null
                || localTaxInfo.getLocalTaxInfo5() != null;
    }

    /**
     * Passes null as the first operand of sum, so each slot of first is replaced outright by the
     * result computed from second's slot, and first's previous values are dropped. The
     * negateSecond flag is forwarded to sum unchanged, along with the slot name and both holders.
     */
    static void copySecondToFirst(@NotNull WithLocalTaxInfo first, @NotNull WithLocalTaxInfo second, boolean negateSecond) {
        first.setLocalTaxInfo1(LocalTaxInfo.sum(null, second.getLocalTaxInfo1(), negateSecond, "localTaxInfo1", first, second));
        first.setLocalTaxInfo2(LocalTaxInfo.sum(null, second.getLocalTaxInfo2(), negateSecond, "localTaxInfo2", first, second));
        first.setLocalTaxInfo3(LocalTaxInfo.sum(null, second.getLocalTaxInfo3(), negateSecond, "localTaxInfo3", first, second));
        first.setLocalTaxInfo4(LocalTaxInfo.sum(null, second.getLocalTaxInfo4(), negateSecond, "localTaxInfo4", first, second));
        first.setLocalTaxInfo5(LocalTaxInfo.sum(null, second.getLocalTaxInfo5(), negateSecond, "localTaxInfo5", first, second));
    }

    /**
     * Same per-slot call as copySecondToFirst, but first's current slot value is the first
     * operand, so repeated calls accumulate into first. Each setter runs after its own getter, so
     * slot N reads only first's old slot N.
     */
    static void addSecondToFirst(@NotNull WithLocalTaxInfo first, @NotNull WithLocalTaxInfo second, boolean negateSecond) {
        first.setLocalTaxInfo1(LocalTaxInfo.sum(first.getLocalTaxInfo1(), second.getLocalTaxInfo1(), negateSecond, "localTaxInfo1", first, second));
        first.setLocalTaxInfo2(LocalTaxInfo.sum(first.getLocalTaxInfo2(), second.getLocalTaxInfo2(), negateSecond, "localTaxInfo2", first, second));
        first.setLocalTaxInfo3(LocalTaxInfo.sum(first.getLocalTaxInfo3(), second.getLocalTaxInfo3(), negateSecond, "localTaxInfo3", first, second));
        first.setLocalTaxInfo4(LocalTaxInfo.sum(first.getLocalTaxInfo4(), second.getLocalTaxInfo4(), negateSecond, "localTaxInfo4", first, second));
        first.setLocalTaxInfo5(LocalTaxInfo.sum(first.getLocalTaxInfo5(), second.getLocalTaxInfo5(), negateSecond, "localTaxInfo5", first, second));
    }

    /**
     * Only set slots contribute their VAT sum. The aggregator's result may be null, and Optional
     * maps that to ZERO, so a holder with all slots null returns 0. Example: slot 1 with VAT 10
     * and slot 3 with VAT 5 give 15.
     */
    static @NotNull BigDecimal getTotalVatSum(@NotNull WithLocalTaxInfo withLocalTaxInfo) {
        List<BigDecimal> vatSums = new ArrayList<>();
        if (withLocalTaxInfo.getLocalTaxInfo1() != null) vatSums.add(withLocalTaxInfo.getLocalTaxInfo1().getVatSum());
        if (withLocalTaxInfo.getLocalTaxInfo2() != null) vatSums.add(withLocalTaxInfo.getLocalTaxInfo2().getVatSum());
        if (withLocalTaxInfo.getLocalTaxInfo3() != null) vatSums.add(withLocalTaxInfo.getLocalTaxInfo3().getVatSum());
        if (withLocalTaxInfo.getLocalTaxInfo4() != null) vatSums.add(withLocalTaxInfo.getLocalTaxInfo4().getVatSum());
        if (withLocalTaxInfo.getLocalTaxInfo5() != null) vatSums.add(withLocalTaxInfo.getLocalTaxInfo5().getVatSum());

        return Optional.ofNullable(Aggregators.SUM_BIG_DECIMAL_NULLABLE.aggregate(vatSums)).orElse(BigDecimal.ZERO);
    }

    /**
     * Each set slot adds both its sum and its VAT sum to one list before aggregating. Example:
     * slot 1 with sum 100 and VAT 20 plus slot 2 with sum 50 and VAT 10 give 180. An empty holder
     * gives 0 through the same Optional fallback.
     */
    static @NotNull BigDecimal getTotalSumWithVat(@NotNull WithLocalTaxInfo withLocalTaxInfo) {
        List<BigDecimal> sums = new ArrayList<>();
        if (withLocalTaxInfo.getLocalTaxInfo1() != null) {
            sums.add(withLocalTaxInfo.getLocalTaxInfo1().getSum());
            sums.add(withLocalTaxInfo.getLocalTaxInfo1().getVatSum());
        }
        if (withLocalTaxInfo.getLocalTaxInfo2() != null) {
            sums.add(withLocalTaxInfo.getLocalTaxInfo2().getSum());
            sums.add(withLocalTaxInfo.getLocalTaxInfo2().getVatSum());
        }
        if (withLocalTaxInfo.getLocalTaxInfo3() != null) {
            sums.add(withLocalTaxInfo.getLocalTaxInfo3().getSum());
            sums.add(withLocalTaxInfo.getLocalTaxInfo3().getVatSum());
        }
        if (withLocalTaxInfo.getLocalTaxInfo4() != null) {
            sums.add(withLocalTaxInfo.getLocalTaxInfo4().getSum());
            sums.add(withLocalTaxInfo.getLocalTaxInfo4().getVatSum());
        }
        if (withLocalTaxInfo.getLocalTaxInfo5() != null) {
            sums.add(withLocalTaxInfo.getLocalTaxInfo5().getSum());
            sums.add(withLocalTaxInfo.getLocalTaxInfo5().getVatSum());
        }

        return Optional.ofNullable(Aggregators.SUM_BIG_DECIMAL_NULLABLE.aggregate(sums)).orElse(BigDecimal.ZERO);
    }

    static void validate(@NotNull ValidationInfo info, @NotNull String errorPrefix, @NotNull WithLocalTaxInfo withLocalTaxInfo) {
        // The Corporation singleton is fetched once per call and dereferenced without a null
        // check. Callers therefore need an EntityManager registered in RestoServiceLocator with
        // that singleton present.
        Corporation corporation = RestoServiceLocator.<EntityManager>get(EntityManager.class).getSingleton(Corporation.class);

        // Null slots are skipped, so they never produce validation errors. Each set slot is
        // checked against the corporation setting with the same index and reported under its slot
        // name.
        if (withLocalTaxInfo.getLocalTaxInfo1() != null)
            withLocalTaxInfo.getLocalTaxInfo1().validate(info, errorPrefix, "localTaxInfo1", corporation.getLocalTaxSettings().getLocalTax1());
        if (withLocalTaxInfo.getLocalTaxInfo2() != null)
            withLocalTaxInfo.getLocalTaxInfo2().validate(info, errorPrefix, "localTaxInfo2", corporation.getLocalTaxSettings().getLocalTax2());
        if (withLocalTaxInfo.getLocalTaxInfo3() != null)
            withLocalTaxInfo.getLocalTaxInfo3().validate(info, errorPrefix, "localTaxInfo3", corporation.getLocalTaxSettings().getLocalTax3());
        if (withLocalTaxInfo.getLocalTaxInfo4() != null)
            withLocalTaxInfo.getLocalTaxInfo4().validate(info, errorPrefix, "localTaxInfo4", corporation.getLocalTaxSettings().getLocalTax4());
        if (withLocalTaxInfo.getLocalTaxInfo5() != null)
            withLocalTaxInfo.getLocalTaxInfo5().validate(info, errorPrefix, "localTaxInfo5", corporation.getLocalTaxSettings().getLocalTax5());
    }

    /**
     * Compares slot by slot through LocalTaxInfo.equals and stops at the first slot that differs.
     */
    static boolean equals(@NotNull WithLocalTaxInfo first, @NotNull WithLocalTaxInfo second) {
        return LocalTaxInfo.equals(first.getLocalTaxInfo1(), second.getLocalTaxInfo1()) &&
               LocalTaxInfo.equals(first.getLocalTaxInfo2(), second.getLocalTaxInfo2()) &&
               LocalTaxInfo.equals(first.getLocalTaxInfo3(), second.getLocalTaxInfo3()) &&
               LocalTaxInfo.equals(first.getLocalTaxInfo4(), second.getLocalTaxInfo4()) &&
               LocalTaxInfo.equals(first.getLocalTaxInfo5(), second.getLocalTaxInfo5());
    }
}
