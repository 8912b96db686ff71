/*
 * Builds a fresh CustomerDisplayProcessor on every call, passing the terminal and fast-food flag
 * through unchanged; keeps no state.
 */
package resto.front.customer_display;

import resto.devices.Terminal;

public final class CustomerDisplayProcessorFactory {
    private CustomerDisplayProcessorFactory() {
    }

    public static CustomerDisplayProcessor getInstance(Terminal terminal, boolean fastFood) {
        return new CustomerDisplayProcessor(terminal, fastFood);
    }
}
