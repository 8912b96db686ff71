package resto.config;

/** When a delivery's bill is printed. */
public enum DeliveryBillPrintTimeOption {
    AT_ORDER_PAYMENT
}
