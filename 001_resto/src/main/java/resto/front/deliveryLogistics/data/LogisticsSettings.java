package resto.front.deliveryLogistics.data;

import org.jetbrains.annotations.NotNull;

/** Where the couriers start from: the address of the restaurant's terminal. */
public class LogisticsSettings {
    @NotNull
    private String terminalAddress;

    public LogisticsSettings(@NotNull String terminalAddress) {
        this.terminalAddress = terminalAddress;
    }

    @NotNull
    public String getTerminalAddress() {
        return terminalAddress;
    }
}
