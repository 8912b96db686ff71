package resto.front.delivery;

/** How the delivery screens show the orders' states; the clients fill it, the server stores it. */
public class DeliveryAppearanceSettings {
}
