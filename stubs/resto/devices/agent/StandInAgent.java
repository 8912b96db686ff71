// Stand-in for the device agent: the program on a restaurant computer that drives the devices
// attached to it and does the tasks the server queues for it. This one runs in the server's
// process for the agents the setting stand-in-agents lists (ids, comma-separated): it takes their
// tasks from AgentQueue, does the plain work and answers through each task's callback. Printed
// text (font tags left out) is appended to stand-in-printer.txt in the server home; an X report and
// a device test answer OK, a cash drawer answers closed, a power channel the state it was set to.
// Tasks of other agents get no answer.
package resto.devices.agent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.db.Guid;
import resto.devices.StandInPowerDeviceDriver;
import resto.front.cashdrawer.CashDrawerResult;
import resto.front.power_device.PowerDeviceChannelStateResult;
import resto.front.print.ExecuteDeviceTestTask;
import resto.front.print.StandInChequePrinterDriver;
import resto.front.print.cheque.CashRegisterResult;

public final class StandInAgent {
    private static final Pattern FONT_TAG = Pattern.compile("<f\\d>");

    private StandInAgent() {
    }

    public static void start(@NotNull RestoProperties properties) {
        Set<Guid> agentIds = properties.getStandInAgents().stream().map(Guid::parseUUID).collect(Collectors.toSet());
        Path printed = Path.of(properties.getServerHomePath(), "stand-in-printer.txt");
        Thread thread = new Thread(() -> serve(agentIds, printed), "stand-in-agent");
        thread.setDaemon(true);
        thread.start();
    }

    @SuppressWarnings("unchecked")
    private static void serve(Set<Guid> agentIds, Path printed) {
        try {
            while (true) {
                AgentQueue.PendingTask pending = AgentQueue.getInstance().takeTask(agentIds);
                Callback<AgentOkResult> callback = (Callback<AgentOkResult>) pending.callback();
                try {
                    callback.completed(work(pending.task(), printed));
                } catch (IOException | RuntimeException e) {
                    callback.failed(new AgentErrorResult(e.toString()));
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static AgentOkResult work(Object task, Path printed) throws IOException {
        if (task instanceof StandInChequePrinterDriver.PrintTask print) {
            Files.createDirectories(printed.getParent());
            Files.writeString(printed, FONT_TAG.matcher(print.text()).replaceAll("") + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return new AgentOkResult();
        }
        if (task instanceof StandInChequePrinterDriver.XReportTask) {
            return new CashRegisterResult();
        }
        if (task instanceof StandInChequePrinterDriver.CashDrawerStatusTask) {
            return new CashDrawerResult(false);
        }
        if (task instanceof StandInPowerDeviceDriver.ChannelStateTask channel) {
            return new PowerDeviceChannelStateResult(channel.enable());
        }
        if (task instanceof ExecuteDeviceTestTask) {
            return new AgentOkResult();
        }
        throw new IllegalArgumentException("Unknown task " + task);
    }
}
