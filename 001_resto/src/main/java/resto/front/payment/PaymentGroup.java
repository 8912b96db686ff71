package resto.front.payment;

/** The broad kind of a payment type. The names are stored, so they never change. */
public enum PaymentGroup {
    CASH,
    /** Bank cards. */
    CARD,
    /** Other non-cash payments (vouchers, credit, payment systems, ...). */
    NON_CASH
}
