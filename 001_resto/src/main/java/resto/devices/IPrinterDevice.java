package resto.devices;

import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.front.print.DeviceTestKind;

/** A device that prints text: a printer, or a cash register's printer. */
public interface IPrinterDevice {
    String getDeviceName();

    void detachAndMarkDeleted();

    /** Whether the device is reached through an agent. */
    boolean isAgentDevice();

    /** Prints the text; font tags such as {@code <f2>} choose the font. */
    void print(String text, Callback<AgentOkResult> callback);

    void executeDeviceTest(Callback<AgentOkResult> callback, DeviceTestKind testKind);

    /** The characters in a line in each of the fonts. */
    int getFont0Width();

    int getFont1Width();

    int getFont2Width();
}
