package resto.devices;

/** The driver of a front terminal, which talks to the server itself. */
public class TerminalDriver extends AgentDriver {
}
