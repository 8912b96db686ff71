package resto.config;

/** When a delivery's service cheque is printed. */
public enum DeliveryServicePrintTimeOption {
    AT_DELIVERY_SERVICE_PRINT
}
