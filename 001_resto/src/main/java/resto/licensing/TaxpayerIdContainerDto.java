/*
 * Carries a non-null collection of strings together with a period length in days, both set through
 * the public constructor.
 */
package resto.licensing;

import com.google.common.collect.Lists;

import java.util.Collection;

import javax.validation.constraints.NotNull;

public class TaxpayerIdContainerDto {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Collection<String> items;
    private int periodDays;

    /**
     * The no-argument form leaves items as an empty list and periodDays at zero.
     */
    protected TaxpayerIdContainerDto() {
        items = Lists.newArrayList();
    }

    public TaxpayerIdContainerDto(@org.jetbrains.annotations.NotNull Collection<String> items, int periodDays) {
        this.items = Lists.newArrayList();
        this.items = items;
        this.periodDays = periodDays;
    }
}
