package resto.devices;

/** A payment type as a cash register knows it. */
public class FiscalRegisterPaymentTypeInfo {
}
