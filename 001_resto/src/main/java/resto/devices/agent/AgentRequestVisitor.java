package resto.devices.agent;

/** The server side of the agent protocol: each {@link AgentRequest} kind is handled by its own method. */
public interface AgentRequestVisitor {
}
