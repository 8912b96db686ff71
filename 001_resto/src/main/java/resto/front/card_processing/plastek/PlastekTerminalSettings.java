package resto.front.card_processing.plastek;

/** The Plastek settings of a terminal; kept on the terminals, the server only names the type. */
public final class PlastekTerminalSettings {
    private PlastekTerminalSettings() {
    }
}
