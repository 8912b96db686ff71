package resto.front.customer;

/** Whether the customer's personal data may be kept. */
public enum PersonalDataStatus {
    /** Not asked yet. */
    NONE,
    PROVIDED,
    /** Wiped on the customer's request. */
    ANONYMIZED
}
