/*
 * Carries a non-null collection of string pairs and has no other state; the public constructor
 * supplies the collection.
 */
package resto.licensing;

import com.google.common.collect.Lists;

import java.util.Collection;

import javax.validation.constraints.NotNull;

import resto.utils.Pair;

public class TaxpayerIdReasonCodeContainerDto {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Collection<Pair<String, String>> items;
    /**
     * The no-argument form starts with an empty list, so items is not null even before any data is
     * set.
     */
    protected TaxpayerIdReasonCodeContainerDto() {
        items = Lists.newArrayList();
    }

    public TaxpayerIdReasonCodeContainerDto(@org.jetbrains.annotations.NotNull Collection<Pair<String, String>> items) {
        this.items = Lists.newArrayList();
        this.items  = items;
    }
}
