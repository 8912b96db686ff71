package resto.devices.agent;

/** Receives the answer to a task sent to an agent. */
public interface Callback<T> {
    void completed(T result);

    void failed(AgentErrorResult result);
}
