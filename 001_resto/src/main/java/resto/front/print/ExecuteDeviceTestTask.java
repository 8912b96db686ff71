package resto.front.print;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

/** Asks an agent to run a test on one of its devices. */
@DataClass
public class ExecuteDeviceTestTask {
    private Guid deviceId;
    private DeviceTestKind testKind;

    @ConstructorWithoutArgs
    protected ExecuteDeviceTestTask() {
    }

    public ExecuteDeviceTestTask(Guid deviceId, DeviceTestKind testKind) {
        this.deviceId = deviceId;
        this.testKind = testKind;
    }
}
