package resto.devices.agent;

/** Settings of a customer display built into a cash register. */
public class InternalCustomerDisplaySettings {
}
