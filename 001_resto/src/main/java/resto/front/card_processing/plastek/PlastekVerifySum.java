/*
 * Totals of activation, pay-in, payment and void sums for a period; getDifference subtracts one
 * set of totals from another kind by kind, so the till's and the host's counts can be compared.
 */
package resto.front.card_processing.plastek;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;

/** The totals of a period by operation kind, as the till or the host counts them. */
@DataClass
public class PlastekVerifySum {
    /**
     * Each kind must be non-null, since getDifference calls subtract on every field of both
     * objects.
     */
    @NotNull
    private BigDecimal activationSum;
    @NotNull
    private BigDecimal payInSum;
    @NotNull
    private BigDecimal payOutSum;
    @NotNull
    private BigDecimal voidSum;

    /**
     * Starts all four kinds at zero, so a fresh object subtracts as nothing.
     */
    protected PlastekVerifySum() {
        this(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    public PlastekVerifySum(@NotNull BigDecimal activationSum, @NotNull BigDecimal payInSum,
                            @NotNull BigDecimal payOutSum, @NotNull BigDecimal voidSum) {
        this.activationSum = activationSum;
        this.payInSum = payInSum;
        this.payOutSum = payOutSum;
        this.voidSum = voidSum;
    }

    @NotNull
    public BigDecimal getActivationSum() {
        return activationSum;
    }

    @NotNull
    public BigDecimal getPayInSum() {
        return payInSum;
    }

    @NotNull
    public BigDecimal getPayOutSum() {
        return payOutSum;
    }

    @NotNull
    public BigDecimal getVoidSum() {
        return voidSum;
    }

    /** This minus other, kind by kind. */
    @NotNull
    public PlastekVerifySum getDifference(@NotNull PlastekVerifySum other) {
        // Builds a new object and leaves both operands unchanged; e.g. pay-in 0 minus other's
        // pay-in 50 gives -50, and activation 100.00 minus 80.00 gives 20.00.
        return new PlastekVerifySum(activationSum.subtract(other.activationSum), payInSum.subtract(other.payInSum),
                payOutSum.subtract(other.payOutSum), voidSum.subtract(other.voidSum));
    }
}
