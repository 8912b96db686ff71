package resto.devices;

/** Which payment register of a cash register a payment type is recorded in. */
public class PaymentTypeToRegisterIdMapping {
}
