package resto.front;

/** Whether an order must be given an order type. */
public enum OrderTypeFillRequirements {
    NOT_REQUIRED
}
