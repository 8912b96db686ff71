package resto.front.order.discount.lucky_ticket;

/** How a lucky-ticket rule awards points; the server only stores it. */
public enum LuckyTicketRuleType {
}
