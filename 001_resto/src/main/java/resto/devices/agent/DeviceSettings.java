package resto.devices.agent;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * Settings an agent starts a device driver with. Compared by value, so that the agent is told of
 * a change only when something really changed.
 */
@DataClass
public abstract class DeviceSettings {
    /** Whether the agent starts the driver by itself when it starts. */
    private boolean autorun;

    @ConstructorWithoutArgs
    protected DeviceSettings() {
    }

    protected DeviceSettings(boolean autorun) {
        this.autorun = autorun;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o != null && getClass() == o.getClass() && autorun == ((DeviceSettings) o).autorun;
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(autorun);
    }
}
