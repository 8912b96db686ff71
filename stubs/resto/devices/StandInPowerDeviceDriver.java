// Stand-in for the drivers of the power switch models, which are not in this build. This one hands
// the agent a plain task, which the stand-in agent (resto.devices.agent.StandInAgent) does.
package resto.devices;

import resto.db.Guid;
import resto.devices.agent.AgentQueue;
import resto.devices.agent.Callback;
import resto.front.power_device.PowerDeviceChannelStateResult;

public class StandInPowerDeviceDriver extends PowerDeviceDriver {
    public record ChannelStateTask(Guid deviceId, int channel, boolean enable) {
    }

    @Override
    public void setChannelState(int channel, boolean enable, Callback<? super PowerDeviceChannelStateResult> callback,
                                PowerDevice device) {
        AgentQueue.getInstance().putTask(device.getAgentId(), new ChannelStateTask(device.getId(), channel, enable), callback);
    }
}
