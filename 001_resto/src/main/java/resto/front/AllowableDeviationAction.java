package resto.front;

/** What happens when a supplier's price deviates from the price list more than allowed. */
public enum AllowableDeviationAction {
    /** Nothing. */
    NOT_NOTIFY,
    /** The user is warned. */
    NOTIFY,
    /** The price is refused. */
    DISABLE,
    /** A higher price is refused; a lower one is accepted. */
    DISABLE_GREATER
}
