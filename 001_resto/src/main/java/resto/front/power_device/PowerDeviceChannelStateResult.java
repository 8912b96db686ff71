package resto.front.power_device;

import resto.db.DataClass;
import resto.devices.agent.AgentOkResult;

/** What a power switch answers to a channel command. */
@DataClass
public class PowerDeviceChannelStateResult extends AgentOkResult {
}
