package resto.devices;

import resto.devices.agent.Callback;
import resto.front.power_device.PowerDeviceChannelStateResult;

/** The driver of a power switch model reached through an agent. */
public abstract class PowerDeviceDriver extends AgentDriver {
    /** Switches the channel on or off; the callback gets the channel's new state. */
    public abstract void setChannelState(int channel, boolean enable,
                                         Callback<? super PowerDeviceChannelStateResult> callback, PowerDevice device);
}
