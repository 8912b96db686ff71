package resto.front.delivery;

/** How delivery notices are sent to guests; the server only stores the choice (null: not sent). */
public enum DeliverySmsSendingMode {
}
