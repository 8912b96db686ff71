package resto.front;

/** The front's screen after a payment. */
public enum ActionAfterPaymentType {
    PREVIOUS_PAGE
}
