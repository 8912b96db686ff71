package resto.front.customer_display;

import resto.devices.Terminal;

/** Shows the current order to the guest on a terminal's customer display. */
public class CustomerDisplayProcessor {
    private final Terminal terminal;
    /** Fast-food terminals show the order as it is being taken. */
    private final boolean fastFood;

    CustomerDisplayProcessor(Terminal terminal, boolean fastFood) {
        this.terminal = terminal;
        this.fastFood = fastFood;
    }
}
