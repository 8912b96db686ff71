package resto.devices;

/** The driver of a video camera reached through an agent. */
public abstract class CameraDriver extends AgentDriver {
}
