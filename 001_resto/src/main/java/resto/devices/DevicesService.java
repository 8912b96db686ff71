/*
 * Exposes device operations as remote ops. Each create op builds a PowerDevice or Camera from the
 * client's arguments, and the delete op leaves detaching to the device itself. Each command op
 * hands a callback to the device method and blocks in await until the agent's typed result or
 * error arrives.
 */
package resto.devices;

import java.util.Map;
import java.util.function.Consumer;

import resto.caller.Arg;
import resto.caller.Op;
import resto.config.Table;
import resto.db.Guid;
import resto.devices.agent.AgentException;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.AsyncCallback;
import resto.front.cashdrawer.CashDrawerResult;
import resto.front.power_device.PowerDeviceChannelStateResult;
import resto.front.print.DeviceTestKind;
import resto.front.print.cheque.CashRegisterResult;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;

/**
 * Devices reached through agents: created, commanded and deleted. A command waits for the agent's
 * answer outside a transaction and answers with it, or fails with the agent's error (a timeout when
 * the agent does not answer).
 */
@RemoteService(name = "devices")
public class DevicesService {
    /**
     * How long await waits for an agent's answer: 10,000 ms, that is 10 seconds.
     */
    private static final long AGENT_TIMEOUT_MILLIS = 10_000;

    /**
     * Returns the device as built from the arguments; friendlyName is optional and may be null.
     */
    @Op
    public static PowerDevice createPowerDevice(@Arg("agentId") Guid agentId,
                                                @Arg("deviceId") Guid deviceId,
                                                @Arg("driver") PowerDeviceDriver driver,
                                                @Arg(value = "friendlyName", req = false) String friendlyName,
                                                @Arg("channelTableMap") Map<Table, Integer> tableChannelMap) {
        return new PowerDevice(agentId, deviceId, driver, friendlyName, tableChannelMap);
    }

    @Op
    public static Camera createCamera(@Arg("agentId") Guid agentId,
                                      @Arg("deviceId") Guid deviceId,
                                      @Arg("driver") CameraDriver driver,
                                      @Arg(value = "friendlyName", req = false) String friendlyName) {
        return new Camera(agentId, deviceId, driver, friendlyName);
    }

    @Op
    public static void deleteDevice(@Arg(value = "device", req = true) AgentDevice<?> device) {
        // The device clears the references other settings hold to it and then marks itself
        // deleted.
        device.detachAndMarkDeleted();
    }

    @Op
    @NotTransacted
    public static CashRegisterResult doXReport(@Arg(value = "cashRegister", req = true) CashRegister cashRegister)
            throws InterruptedException, AgentException {
        // The method reference receives the callback, which the register completes with its X
        // report result.
        return await(cashRegister::doXReport);
    }

    @Op
    @NotTransacted
    public static AgentOkResult print(@Arg(value = "printer", req = true) IPrinterDevice printer, @Arg("text") String text)
            throws InterruptedException, AgentException {
        return await(callback -> printer.print(text, callback));
    }

    /** The printer's own test, run by its agent. */
    @Op
    @NotTransacted
    public static AgentOkResult executePrinterTest(@Arg(value = "printer", req = true) IPrinterDevice printer,
                                                   @Arg("testKind") DeviceTestKind testKind)
            throws InterruptedException, AgentException {
        return await(callback -> printer.executeDeviceTest(callback, testKind));
    }

    /** A cash register's test (its X report, or a printed text where it has none), or a power channel's. */
    @Op
    @NotTransacted
    public static AgentOkResult executeDeviceTest(@Arg(value = "device", req = true) AgentDevice<?> device,
                                                  @Arg("channel") int channel, @Arg("enable") boolean enable)
            throws InterruptedException, AgentException {
        // Dispatch is by runtime type. The caller must pass a PowerDevice or a CashRegister; any
        // other device fails the cast with ClassCastException. For a cash register, channel and
        // enable are ignored.
        return await(callback -> {
            if (device instanceof PowerDevice) {
                ((PowerDevice) device).executeDeviceTest(channel, enable, callback);
            } else {
                ((CashRegister) device).executeDeviceTest(callback);
            }
        });
    }

    @Op
    @NotTransacted
    public static CashDrawerResult getCashDrawerStatus(@Arg(value = "cashRegister", req = true) CashRegister cashRegister)
            throws InterruptedException, AgentException {
        return await(cashRegister::getCashDrawerStatus);
    }

    @Op
    @NotTransacted
    public static PowerDeviceChannelStateResult setChannelState(@Arg(value = "powerDevice", req = true) PowerDevice powerDevice,
                                                                @Arg("channel") int channel, @Arg("enable") boolean enable)
            throws InterruptedException, AgentException {
        return await(callback -> powerDevice.setChannelState(channel, enable, callback));
    }

    /**
     * Shared by every command op: it creates the callback, lets the command send the request with
     * that callback, then waits for the typed result.
     */
    private static <T extends AgentOkResult> T await(Consumer<AsyncCallback<T>> command)
            throws InterruptedException, AgentException {
        // A new callback per call, so answers from concurrent commands cannot mix.
        AsyncCallback<T> callback = new AsyncCallback<>(AGENT_TIMEOUT_MILLIS);
        command.accept(callback);
        // Blocks until the agent answers or the timeout passes. It throws AgentException on an
        // agent error and InterruptedException if the waiting thread is interrupted.
        return callback.waitOkResult();
    }
}
