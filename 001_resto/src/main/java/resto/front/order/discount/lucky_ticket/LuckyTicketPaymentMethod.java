package resto.front.order.discount.lucky_ticket;

/**
 * How a lucky-ticket card pays: with its bonus points or from its money balance. Stored by ordinal
 * (Hibernate reads a NULL column as ordinal 0 first, so the enum must not be empty).
 */
public enum LuckyTicketPaymentMethod {
    POINTS,
    BALANCE
}
