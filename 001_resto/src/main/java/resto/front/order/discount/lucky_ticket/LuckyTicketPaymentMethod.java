package resto.front.order.discount.lucky_ticket;

/** How a lucky-ticket card transaction was paid; the server only stores it. */
public enum LuckyTicketPaymentMethod {
}
