package resto.front.delivery;

/** Whether and how the guest is notified of one kind of delivery event. */
public class DeliverySmsSendingSetting {
}
