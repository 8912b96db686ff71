package resto.devices.agent;

/** What an agent answers to a task. */
public abstract class AgentPostResult {
}
