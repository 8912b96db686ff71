package resto.front;

/** Whether a product may be sold in fractional amounts. */
public enum FractionalProductAmountMode {
    ALLOWED
}
