package resto.front.delivery;

/** The delivery events a guest can be notified of. */
public enum DeliverySmsSendingEventType {
}
