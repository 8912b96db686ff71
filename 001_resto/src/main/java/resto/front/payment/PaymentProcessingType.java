package resto.front.payment;

/** Where a payment is processed. */
public enum PaymentProcessingType {
    /** By the front itself. */
    INTERNAL
}
