package resto.front.payment;

/** The payment systems the server treats specially, by the name their {@link PaymentSystem} has. */
public enum PaymentSystemNames {
    HOIST,
    LUCKY_TICKET,
    EDELWEISS,
    EPITOME,
    PETROL_PLUS,
    IIKO_NET;

    /** The name of the payment system: the constant's name. */
    public String getName() {
        return name();
    }
}
