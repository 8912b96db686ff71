package resto.front.power_device;

import resto.db.DataClass;
import resto.devices.agent.AgentOkResult;

/** What a power switch answers to a channel command: the channel's state now. */
@DataClass
public class PowerDeviceChannelStateResult extends AgentOkResult {
    private boolean enabled;

    public PowerDeviceChannelStateResult(boolean enabled) {
        this.enabled = enabled;
    }
}
