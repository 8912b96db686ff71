/*
 * Transfer form of a leg: an order identifier, a required time and an optional delivery interval.
 * The order id and time carry both Bean Validation and JetBrains @NotNull, while the interval
 * bounds are nullable. Every Date is stored as whatever DateUtils.copyDate returns for the
 * argument, in the constructor and the setters alike.
 */
package resto.front.deliveryLogistics.dto;

import java.util.Date;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;
import resto.utils.DateUtils;

@DataClass
public class LegDto {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid orderId;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date time;
    @Nullable
    private Date deliveryIntervalEnd;
    @Nullable
    private Date deliveryIntervalStart;

    /**
     * Leaves orderId and time null until they are set; validation at that point would fail on
     * both.
     */
    public LegDto() {
    }

    /**
     * As in the data-side Leg, the interval end comes before the start in the parameter list, and
     * both are Date, so swapped arguments still compile.
     */
    public LegDto(@org.jetbrains.annotations.NotNull Guid orderId, @org.jetbrains.annotations.NotNull Date time, @Nullable Date deliveryIntervalEnd, @Nullable Date deliveryIntervalStart) {
        this.orderId = orderId;
        this.time = DateUtils.copyDate(time);
        this.deliveryIntervalEnd = DateUtils.copyDate(deliveryIntervalEnd);
        this.deliveryIntervalStart = DateUtils.copyDate(deliveryIntervalStart);
    }

    @org.jetbrains.annotations.NotNull
    public Guid getOrderId() {
        return orderId;
    }

    public void setOrderId(@org.jetbrains.annotations.NotNull Guid orderId) {
        this.orderId = orderId;
    }

    @org.jetbrains.annotations.NotNull
    public Date getTime() {
        return time;
    }

    public void setTime(@org.jetbrains.annotations.NotNull Date time) {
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
