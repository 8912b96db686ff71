/*
 * Abstract base for requests an agent sends. It carries the agent id, name, local time and address
 * list. process() lets each concrete request pick its handler through an AgentRequestVisitor and
 * return a ServerResponse.
 */
package resto.devices.agent;

import java.util.Collection;

import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public abstract class AgentRequest {

    protected Guid agentId;

    @NotNull
    @org.jetbrains.annotations.NotNull
    protected Collection<String> addresses = null;

    protected long localTime;

    protected String name;

    @ConstructorWithoutArgs
    protected AgentRequest() {
    }

    /**
     * Double dispatch: each subclass calls the visitor method that matches its own type and
     * returns that method's response.
     */
    public abstract ServerResponse process(AgentRequestVisitor visitor);

    public Guid getAgentId() {
        return agentId;
    }

    @org.jetbrains.annotations.NotNull
    public Collection<String> getAddresses() {
        return addresses;
    }

    public void setAddresses(@org.jetbrains.annotations.NotNull Collection<String> addresses) {
        this.addresses = addresses;
    }

    public long getLocalTime() {
        return localTime;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Gives "<agentId> <name>"; a missing id or name prints as "null".
        return getAgentId() + " " + getName();
    }
}
