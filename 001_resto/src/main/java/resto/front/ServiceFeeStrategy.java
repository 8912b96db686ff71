package resto.front;

/** How a service fee is computed; the server only stores the choice. */
public enum ServiceFeeStrategy {
}
