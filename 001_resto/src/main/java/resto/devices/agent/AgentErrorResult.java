/*
 * Carries an agent's failure text to a callback's failed method and to AgentException, which takes
 * its message from getMessage.
 */
package resto.devices.agent;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/** A task failed. */
@DataClass
public class AgentErrorResult extends AgentPostResult {
    private String message;

    /**
     * Leaves the message null.
     */
    @ConstructorWithoutArgs
    protected AgentErrorResult() {
    }

    public AgentErrorResult(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
