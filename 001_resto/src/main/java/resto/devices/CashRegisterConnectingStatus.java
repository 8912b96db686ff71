package resto.devices;

/** Whether the server can reach a cash register. */
public enum CashRegisterConnectingStatus {
    DISCONNECTED
}
