package resto.config;

/** How delivery numbers are made. */
public enum DeliveryNumberGenerationOption {
    RANDOM
}
