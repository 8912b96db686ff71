/*
 * Holds the input for assigning couriers to orders: the candidate couriers, the orders to place
 * and optional logistics settings. It is a mutable bean with a no-argument constructor plus an
 * all-fields one.
 */
package resto.front.deliveryLogistics.data;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AssignCouriersToOrdersRequest {
    @NotNull
    private Collection<Courier> couriers;
    @NotNull
    private Collection<LogisticsOrder> orders;
    @Nullable
    private LogisticsSettings settings;

    /**
     * Leaves both collections null until setCouriers and setOrders are called.
     */
    public AssignCouriersToOrdersRequest() {
    }

    /**
     * Stores the given collections by reference, so later changes the caller makes to them show
     * through the getters.
     */
    public AssignCouriersToOrdersRequest(@NotNull Collection<Courier> couriers, @NotNull Collection<LogisticsOrder> orders, @Nullable LogisticsSettings settings) {
        this.couriers = couriers;
        this.orders = orders;
        this.settings = settings;
    }

    @NotNull
    public Collection<Courier> getCouriers() {
        return couriers;
    }

    public void setCouriers(@NotNull Collection<Courier> couriers) {
        this.couriers = couriers;
    }

    @NotNull
    public Collection<LogisticsOrder> getOrders() {
        return orders;
    }

    public void setOrders(@NotNull Collection<LogisticsOrder> orders) {
        this.orders = orders;
    }

    @Nullable
    public LogisticsSettings getSettings() {
        return settings;
    }

    public void setSettings(@Nullable LogisticsSettings settings) {
        this.settings = settings;
    }
}
