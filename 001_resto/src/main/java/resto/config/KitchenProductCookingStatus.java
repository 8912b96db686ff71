package resto.config;

/** A stage a kitchen order line passes through, from queued to served. */
public enum KitchenProductCookingStatus {
}
