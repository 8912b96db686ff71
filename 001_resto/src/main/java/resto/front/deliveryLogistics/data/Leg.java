/*
 * Represents one leg tied to an order by its identifier, with a time and an optional delivery
 * interval. Every Date field is stored as the result of DateUtils.copyDate, in the constructor and
 * in the setters alike, and the getters return the stored objects.
 */
package resto.front.deliveryLogistics.data;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.utils.DateUtils;

public class Leg {
    @NotNull private Guid orderId;
    @Nullable private Date time;
    @Nullable private Date deliveryIntervalEnd;
    @Nullable private Date deliveryIntervalStart;

    public Leg() {
    }

    /**
     * The third argument is the interval end and the fourth the start, the reverse of the getter
     * and setter order; both are Date, so swapped arguments compile without error.
     */
    public Leg(@NotNull Guid orderId, @Nullable Date time, @Nullable Date deliveryIntervalEnd, @Nullable Date deliveryIntervalStart) {
        this.orderId = orderId;
        this.time = DateUtils.copyDate(time);
        this.deliveryIntervalEnd = DateUtils.copyDate(deliveryIntervalEnd);
        this.deliveryIntervalStart = DateUtils.copyDate(deliveryIntervalStart);
    }

    @NotNull
    public Guid getOrderId() {
        return orderId;
    }

    public void setOrderId(@NotNull Guid orderId) {
        this.orderId = orderId;
    }

    @Nullable
    public Date getTime() {
        return time;
    }

    public void setTime(@Nullable Date time) {
        this.time = DateUtils.copyDate(time);
    }

    @Nullable
    public Date getDeliveryIntervalStart() {
        return deliveryIntervalStart;
    }

    public void setDeliveryIntervalStart(@Nullable Date deliveryIntervalStart) {
        this.deliveryIntervalStart = DateUtils.copyDate(deliveryIntervalStart);
    }

    @Nullable
    public Date getDeliveryIntervalEnd() {
        return deliveryIntervalEnd;
    }

    public void setDeliveryIntervalEnd(@Nullable Date deliveryIntervalEnd) {
        this.deliveryIntervalEnd = DateUtils.copyDate(deliveryIntervalEnd);
    }
}
