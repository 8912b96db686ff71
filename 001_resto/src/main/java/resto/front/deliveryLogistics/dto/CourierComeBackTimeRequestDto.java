/*
 * Carries a request that pairs couriers with orders as a Map from CourierDto to OrderDto, together
 * with the terminal address as text. Both fields carry Bean Validation @NotNull alongside the
 * JetBrains annotation.
 */
package resto.front.deliveryLogistics.dto;

import java.util.Map;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;

@DataClass
public class CourierComeBackTimeRequestDto {
    /**
     * A Map keeps one value per key, so each courier can be paired with only one order; putting
     * another order for an equal key replaces the earlier one.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<CourierDto, OrderDto> couriersWithOrder;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String terminalAddress;

    public CourierComeBackTimeRequestDto() {
    }

    public CourierComeBackTimeRequestDto(@org.jetbrains.annotations.NotNull Map<CourierDto, OrderDto> couriersWithOrder, @org.jetbrains.annotations.NotNull String terminalAddress) {
        this.couriersWithOrder = couriersWithOrder;
        this.terminalAddress = terminalAddress;
    }

    @org.jetbrains.annotations.NotNull
    public Map<CourierDto, OrderDto> getCouriersWithOrder() {
        return couriersWithOrder;
    }

    public void setCouriersWithOrder(@org.jetbrains.annotations.NotNull Map<CourierDto, OrderDto> couriersWithOrder) {
        this.couriersWithOrder = couriersWithOrder;
    }

    @org.jetbrains.annotations.NotNull
    public String getTerminalAddress() {
        return terminalAddress;
    }

    public void setTerminalAddress(@org.jetbrains.annotations.NotNull String terminalAddress) {
        this.terminalAddress = terminalAddress;
    }
}
