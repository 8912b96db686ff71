/*
 * Carries a courier-assignment request in transfer form: courier and order DTOs plus the terminal
 * address as text. Unlike the data-side request, it has no settings object. Each field has both
 * the javax.validation @NotNull, which a Bean Validation validator checks, and the JetBrains
 * @NotNull used by static analysis.
 */
package resto.front.deliveryLogistics.dto;

import java.util.Collection;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;

@DataClass
public class AssignCouriersToOrdersRequestDto {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Collection<CourierDto> couriers;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Collection<OrderDto> orders;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String terminalAddress;

    /**
     * Leaves all three fields null, so a validator run before the setters would report three
     * violations.
     */
    public AssignCouriersToOrdersRequestDto() {
    }

    public AssignCouriersToOrdersRequestDto(@org.jetbrains.annotations.NotNull Collection<CourierDto> couriers, @org.jetbrains.annotations.NotNull Collection<OrderDto> orders,
                                            @org.jetbrains.annotations.NotNull String terminalAddress) {
        // Collections are kept by reference; nothing here rejects null or empty ones, and an empty
        // collection still passes @NotNull.
        this.couriers = couriers;
        this.orders = orders;
        this.terminalAddress = terminalAddress;
    }

    @org.jetbrains.annotations.NotNull
    public Collection<CourierDto> getCouriers() {
        return couriers;
    }

    public void setCouriers(@org.jetbrains.annotations.NotNull Collection<CourierDto> couriers) {
        this.couriers = couriers;
    }

    @org.jetbrains.annotations.NotNull
    public Collection<OrderDto> getOrders() {
        return orders;
    }

    public void setOrders(@org.jetbrains.annotations.NotNull Collection<OrderDto> orders) {
        this.orders = orders;
    }

    @org.jetbrains.annotations.NotNull
    public String getTerminalAddress() {
        return terminalAddress;
    }

    public void setTerminalAddress(@org.jetbrains.annotations.NotNull String terminalAddress) {
        this.terminalAddress = terminalAddress;
    }
}
