package resto.devices.agent;

import org.jetbrains.annotations.NotNull;

/** An agent answered a task with an error, or did not answer in time; the message is the error's. */
public class AgentException extends Exception {
    public AgentException(@NotNull AgentErrorResult errorResult) {
        super(errorResult.getMessage());
    }
}
