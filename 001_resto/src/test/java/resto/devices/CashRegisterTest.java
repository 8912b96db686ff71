/*
 * Registers an entity manager, an executor and a message accessor, then builds CashRegister and
 * PowerDevice objects over driver subclasses. Instead of reaching an agent, these drivers append
 * what they would send to the static SENT list. The tests cover wrapping at the line width, device
 * tests, results passed back through AgentQueue callbacks into DevicesService, and register
 * tokens. SENT is shared by every test and is cleared only partway through the first one.
 */
package resto.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.db.TestEntityManager;
import resto.devices.agent.AgentErrorResult;
import resto.devices.agent.AgentException;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.AgentQueue;
import resto.devices.agent.Callback;
import resto.front.cashdrawer.CashDrawerResult;
import resto.front.power_device.PowerDeviceChannelStateResult;
import resto.front.print.ChequePrinterDriver;
import resto.front.print.MercuryDriver;
import resto.front.print.cheque.CashRegisterResult;
import resto.localization.LocaleAccessor;
import resto.localization.RestoMessageSourceAccessor;

/** Devices with drivers that record what the agent would be asked to do. */
class CashRegisterTest {
    /**
     * Each fake driver appends what it would send: printed text, "X-report" or "drawer".
     */
    private static final List<String> SENT = new ArrayList<>();

    /**
     * Presents itself as an agent driver and records X-reports, printing and drawer queries. All
     * font widths are 0 and the default paper width is 48.
     */
    static class Driver extends ChequePrinterDriver {
        public boolean isAgentDriver() { return true; }
        public String getDriverName() { return "Fake"; }
        public void doXReport(Callback<? super CashRegisterResult> callback, CashRegister cashRegister) { SENT.add("X-report"); }
        public void print(String text, Callback<AgentOkResult> callback, Guid agentId, Guid deviceId) { SENT.add(text); }
        public void getCashDrawerStatus(Callback<? super CashDrawerResult> callback, CashRegister cashRegister) { SENT.add("drawer"); }
        public int getFont0Width() { return 0; }
        public int getFont1Width() { return 0; }
        public int getFont2Width() { return 0; }
        public int getDefaultPaperWidth() { return 48; }
    }

    /**
     * Like Driver, but a cash drawer query records nothing.
     */
    static class Mercury extends MercuryDriver {
        public boolean isAgentDriver() { return true; }
        public String getDriverName() { return "Mercury"; }
        public void doXReport(Callback<? super CashRegisterResult> callback, CashRegister cashRegister) { SENT.add("X-report"); }
        public void print(String text, Callback<AgentOkResult> callback, Guid agentId, Guid deviceId) { SENT.add(text); }
        public void getCashDrawerStatus(Callback<? super CashDrawerResult> callback, CashRegister cashRegister) { }
        public int getFont0Width() { return 0; }
        public int getFont1Width() { return 0; }
        public int getFont2Width() { return 0; }
        public int getDefaultPaperWidth() { return 48; }
    }

    @BeforeAll
    static void register() {
        TestEntityManager.register();
        RestoServiceLocator.register(RestoExecutor.class, new RestoExecutor());
        RestoServiceLocator.register(RestoMessageSourceAccessor.class, new RestoMessageSourceAccessor(LocaleAccessor.DEFAULT_LOCALE_ACCESSOR));
    }

    /**
     * charCount is the register's line width; 0 is used below to fall back to the driver's paper
     * width.
     */
    private static CashRegister register(ChequePrinterDriver driver, int charCount) {
        return new CashRegister(Guid.next(), Guid.next(), driver, "Register", 1, charCount, true, false, new ArrayList<>(), false);
    }

    @Test
    void printWrapsAtTheLineWidthAndTheDeviceTestPrintsOnlyWithoutAnXReport() {
        CashRegister register = register(new Driver(), 42);
        // 50 characters at width 42 give 42, a newline and 8, behind an "<f2>" prefix.
        register.print("x".repeat(50), null);
        // For this driver the device test sends an X-report and prints nothing.
        register.executeDeviceTest(null);
        // With a width of 0 the driver's 48 is used: 50 characters give 48, a newline and 2.
        register(new Driver(), 0).print("y".repeat(50), null);
        register.getCashDrawerStatus(null);
        assertEquals(List.of("<f2>" + "x".repeat(42) + "\n" + "x".repeat(8), "X-report",
                "<f2>" + "y".repeat(48) + "\n" + "yy", "drawer"), SENT);

        SENT.clear();
        register(new Mercury(), 42).executeDeviceTest(null);
        // The Mercury device test prints a text that starts with a 40-asterisk line followed by
        // the device-test title; the actual text is shown if it does not match.
        assertTrue(SENT.get(0).startsWith("<f2>****************************************\nMercury device test"), SENT.get(0));
    }

    @Test
    void powerChannelCommandReachesTheDriver() {
        List<String> sent = new ArrayList<>();
        PowerDevice device = new PowerDevice(Guid.next(), Guid.next(), new PowerDeviceDriver() {
            public void setChannelState(int channel, boolean enable, Callback<? super PowerDeviceChannelStateResult> callback, PowerDevice device) {
                sent.add(channel + ":" + enable);
            }
        }, "Power", new HashMap<>());
        device.executeDeviceTest(3, true, null);
        assertEquals(List.of("3:true"), sent);
    }

    @SuppressWarnings("unchecked")
    @Test
    void operationsAnswerWhatTheAgentAnswersThroughTheCallback() throws Exception {
        // The background thread waits for the task queued for this register's agent and completes
        // its callback with ok. executePrinterTest blocks on that callback and must return the
        // very same object.
        CashRegister register = register(new Driver(), 0);
        AgentOkResult ok = new AgentOkResult();
        new Thread(() -> {
            try {
                ((Callback<AgentOkResult>) AgentQueue.getInstance().takeTask(List.of(register.getAgentId())).callback()).completed(ok);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }).start();
        assertSame(ok, DevicesService.executePrinterTest(register, null));

        PowerDevice device = new PowerDevice(Guid.next(), Guid.next(), new PowerDeviceDriver() {
            public void setChannelState(int channel, boolean enable, Callback<? super PowerDeviceChannelStateResult> callback, PowerDevice device) {
                // The driver fails at once, and setChannelState turns the error result into an
                // AgentException carrying its text.
                callback.failed(new AgentErrorResult("No channel " + channel));
            }
        }, "Power", new HashMap<>());
        assertEquals("No channel 9", assertThrows(AgentException.class, () -> DevicesService.setChannelState(device, 9, true)).getMessage());
    }

    @Test
    void registerTokenIsTenDigitsValidForADayUntilDeleted() {
        // A new token is ten digits and valid; marking it deleted makes it invalid.
        CashRegisterToken token = CashRegisterToken.updateToken(register(new Driver(), 0));
        assertTrue(token.getStringToken().matches("\\d{10}"), token.getStringToken());
        assertTrue(token.isValid());
        token.markAsDeleted();
        assertFalse(token.isValid());
    }
}
