package resto.devices;

import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.LocalizedMessages;

/**
 * A device of the restaurant. Most are attached to a computer running an agent, which the server
 * sends the device's tasks to; a terminal talks to the server itself and has no agent.
 *
 * @param <D> the driver type
 */
@RootCachedEntity(loader = PersistedEntityLoader.class, inheritance = true)
public abstract class AgentDevice<D extends AgentDriver> extends LocalizableNamePersistedEntity {
    @Nullable
    private Guid agentId;
    private D driver;

    protected AgentDevice() {
    }

    protected AgentDevice(@Nullable Guid agentId, Guid id, D driver, String friendlyName) {
        super(id, friendlyName);
        this.agentId = agentId;
        this.driver = driver;
    }

    protected AgentDevice(@Nullable Guid agentId, LocalizedMessages name, Guid id, D driver) {
        super(id, name);
        this.agentId = agentId;
        this.driver = driver;
    }

    /** The kind of device, as the clients name it. */
    public abstract String getDeviceName();

    /** Removes the references other settings hold to the device, then marks it deleted. */
    public abstract void detachAndMarkDeleted();

    /** Called when an agent reports the device as new; subclasses reset what a deletion left. */
    public void afterCreated() {
    }

    @Nullable
    public Guid getAgentId() {
        return agentId;
    }

    public D getDriver() {
        return driver;
    }

    public String getFriendlyName() {
        return getName();
    }

    public void markDeleted() {
        setDeleted(true);
    }

    /** The short form of the device in logs, without what subclasses add. */
    public String defaultToString() {
        return super.toStringOverride();
    }
}
