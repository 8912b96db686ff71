package resto.front.delivery;

/** Which delivery services the restaurant offers. */
public enum DeliverySettingsServiceType {
    COURIER_AND_SELF_SERVICE
}
