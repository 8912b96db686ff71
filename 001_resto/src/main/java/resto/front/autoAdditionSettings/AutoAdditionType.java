package resto.front.autoAdditionSettings;

/** When a product is added to orders by itself; the server only stores the choice. */
public enum AutoAdditionType {
}
