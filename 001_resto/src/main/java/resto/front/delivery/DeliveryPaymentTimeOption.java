package resto.front.delivery;

/** When a delivery is paid. */
public enum DeliveryPaymentTimeOption {
    AT_DELIVERY_SEND
}
