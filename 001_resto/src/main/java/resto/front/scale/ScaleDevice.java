/*
 * Represents scales attached to a terminal as an agent device with a fixed device name.
 */
package resto.front.scale;

import resto.db.ConstructorWithoutArgs;
import resto.devices.AgentDevice;
import resto.devices.AgentDriver;
import resto.devices.Terminal;

/** Scales attached to a terminal. */
public class ScaleDevice extends AgentDevice<AgentDriver> {
    private Terminal terminal;

    @ConstructorWithoutArgs
    protected ScaleDevice() {
    }

    public Terminal getTerminal() {
        return terminal;
    }

    @Override
    public String getDeviceName() {
        return "ScaleDevice";
    }

    /**
     * Deleting only marks this device deleted; the terminal reference is left as it is.
     */
    @Override
    public void detachAndMarkDeleted() {
        markDeleted();
    }
}
