/*
 * Represents a persisted power device reached through an agent, and holds a map from each table to
 * a channel number. Channel switching is handed to the driver together with this device, and the
 * outcome comes back through the given callback. The public constructor saves the new entity at
 * once, and replacing the map calls update, so both paths persist immediately.
 */
package resto.devices;

import java.util.HashMap;
import java.util.Map;

import javax.validation.constraints.NotNull;

import resto.caller.Arg;
import resto.config.Table;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.front.power_device.PowerDeviceChannelStateResult;
import resto.utils.log4j.RestoLogger;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class PowerDevice extends AgentDevice<PowerDeviceDriver> {

    /**
     * The map is stored by reference: the constructor and the setter keep the caller's map, and
     * the getter returns that same object. Edits made through the returned map therefore bypass
     * update().
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<Table, Integer> tableChannelMap = new HashMap<>();

    private final static RestoLogger LOG = RestoLogger.getLogger();

    protected PowerDevice() {
    }

    public PowerDevice(@Arg("agentId") Guid agentId,
                       @Arg("deviceId") Guid deviceId,
                       @Arg("driver") PowerDeviceDriver driver,
                       @Arg(value = "friendlyName", req = false) String friendlyName,
                       @Arg("channelTableMap") Map<Table, Integer> tableChannelMap) {
        super(agentId, deviceId, driver, friendlyName);
        this.tableChannelMap = tableChannelMap;

        save();
    }

    public void setChannelTableMap(@org.jetbrains.annotations.NotNull Map<Table, Integer> tableChannelMap) {
        this.tableChannelMap = tableChannelMap;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public Map<Table, Integer> getChannelTableMap() {
        return tableChannelMap;
    }

    public void setChannelState(int channel, boolean enable, Callback<? super PowerDeviceChannelStateResult> callback) {
        getDriver().setChannelState(channel, enable, callback, this);
    }

    public void executeDeviceTest(int channel, boolean enable, Callback<AgentOkResult> callback) {
        // A test only adds a debug log line and then follows the same path as setChannelState,
        // with the callback narrowed to AgentOkResult.
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Test power device, channel %s set to %s", channel, enable ? "On" : "Off"));
        }
        setChannelState(channel, enable, callback);
    }

    @Override
    public String getDeviceName() {
        return "PowerDevice";
    }

    @Override
    public void detachAndMarkDeleted() {
        markDeleted();
    }
}
