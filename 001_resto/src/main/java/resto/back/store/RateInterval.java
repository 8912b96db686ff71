package resto.back.store;

import java.math.BigDecimal;
import java.util.Objects;

import resto.db.DataClassEntityField;
import resto.utils.DecimalUtils;

/** A part of the time a rate (hourly service) runs, with the price of a unit of it. */
@DataClassEntityField
public class RateInterval {
    /** Minutes from the start of the service. */
    private int fromMinute;
    private int toMinute;
    private BigDecimal price;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RateInterval that = (RateInterval) o;
        return fromMinute == that.fromMinute && toMinute == that.toMinute && DecimalUtils.areEqual(price, that.price);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fromMinute, toMinute, DecimalUtils.hashCode(price));
    }
}
