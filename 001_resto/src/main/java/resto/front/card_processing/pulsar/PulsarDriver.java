package resto.front.card_processing.pulsar;

/** The driver of the Pulsar card host; it runs on the terminals, the server only names its type. */
public final class PulsarDriver {
    private PulsarDriver() {
    }
}
