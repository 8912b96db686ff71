package resto.front.card_processing.pulsar;

/** The Pulsar settings of a terminal; kept on the terminals, the server only names the type. */
public final class PulsarTerminalSettings {
    private PulsarTerminalSettings() {
    }
}
