// Stand-in for the drivers of the cash register models, which speak each model's protocol through
// the agent and are not in this build. This one hands the agent plain tasks, which the stand-in
// agent (resto.devices.agent.StandInAgent) does.
package resto.front.print;

import resto.db.Guid;
import resto.devices.CashRegister;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.AgentQueue;
import resto.devices.agent.Callback;
import resto.front.cashdrawer.CashDrawerResult;
import resto.front.print.cheque.CashRegisterResult;

public class StandInChequePrinterDriver extends ChequePrinterDriver {
    /** Prints the text, font tags included, on the device. */
    public record PrintTask(Guid deviceId, String text) {
    }

    public record XReportTask(Guid deviceId) {
    }

    public record CashDrawerStatusTask(Guid deviceId) {
    }

    @Override
    public boolean isAgentDriver() {
        return true;
    }

    @Override
    public String getDriverName() {
        return "Stand-in";
    }

    @Override
    public void doXReport(Callback<? super CashRegisterResult> callback, CashRegister cashRegister) {
        AgentQueue.getInstance().putTask(cashRegister.getAgentId(), new XReportTask(cashRegister.getId()), callback);
    }

    @Override
    public void print(String text, Callback<AgentOkResult> callback, Guid agentId, Guid deviceId) {
        AgentQueue.getInstance().putTask(agentId, new PrintTask(deviceId, text), callback);
    }

    @Override
    public void getCashDrawerStatus(Callback<? super CashDrawerResult> callback, CashRegister cashRegister) {
        AgentQueue.getInstance().putTask(cashRegister.getAgentId(), new CashDrawerStatusTask(cashRegister.getId()), callback);
    }

    /** No font of its own: lines are as wide as the paper. */
    @Override
    public int getFont0Width() {
        return 0;
    }

    @Override
    public int getFont1Width() {
        return 0;
    }

    @Override
    public int getFont2Width() {
        return 0;
    }

    @Override
    public int getDefaultPaperWidth() {
        return 42;
    }
}
