package resto.devices;

/** The state of a terminal or cash-register token; only a VALID one authorizes. */
public enum TerminalTokenStatus {
    VALID,
    REVOKED,
    DELETED
}
