package resto.front.delivery;

/** The paper a delivery invoice is printed on. */
public enum DeliveryInvoiceFormat {
    ROLL
}
