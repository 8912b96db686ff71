/*
 * A value object pairing a set of rate intervals with a service-rate product. Two rates are equal
 * when both the interval sets and the products are equal.
 */
package resto.back.store;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import javax.validation.constraints.NotNull;

import resto.db.DataClassEntityField;

@DataClassEntityField
public class Rate {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<RateInterval> intervals;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Product serviceRate;

    public Rate() {
        this.intervals = Sets.newHashSet();
    }

    /**
     * Returns a read-only view, so later changes to the internal set show through it.
     */
    public Set<RateInterval> getIntervals() {
        return Collections.unmodifiableSet(intervals);
    }

    public Product getServiceRate() {
        return serviceRate;
    }

    /**
     * The classes must match exactly, so an instance of a subclass never equals a plain Rate.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Rate rate = (Rate) o;
        return Objects.equals(intervals, rate.intervals) &&
                Objects.equals(serviceRate, rate.serviceRate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(intervals, serviceRate);
    }
}
