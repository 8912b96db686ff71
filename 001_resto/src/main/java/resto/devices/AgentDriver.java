package resto.devices;

/** The driver of a device: how the server (through an agent) talks to it. Stored with the device. */
public abstract class AgentDriver {
}
