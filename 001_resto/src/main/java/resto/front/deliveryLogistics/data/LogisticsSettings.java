package resto.front.deliveryLogistics.data;

import org.jetbrains.annotations.NotNull;

/** Where the couriers start from: the address of the restaurant's terminal. */
public class LogisticsSettings {
    @NotNull
    private String terminalAddress;
}
