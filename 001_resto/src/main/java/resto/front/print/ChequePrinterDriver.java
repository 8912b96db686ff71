package resto.front.print;

import resto.db.Guid;
import resto.devices.AgentDriver;
import resto.devices.CashRegister;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.front.cashdrawer.CashDrawerResult;
import resto.front.print.cheque.CashRegisterResult;

/** The driver of a cash register model; each model's driver says how its commands are sent. */
public abstract class ChequePrinterDriver extends AgentDriver {
    /** Whether the register is reached through an agent rather than by the front itself. */
    public abstract boolean isAgentDriver();

    public abstract String getDriverName();

    /** Prints the register's X report (the running totals of the open shift). */
    public abstract void doXReport(Callback<? super CashRegisterResult> callback, CashRegister cashRegister);

    public abstract void print(String text, Callback<AgentOkResult> callback, Guid agentId, Guid deviceId);

    public abstract void getCashDrawerStatus(Callback<? super CashDrawerResult> callback, CashRegister cashRegister);

    /** The characters in a line in each font; 0 when the model has no fixed width. */
    public abstract int getFont0Width();

    public abstract int getFont1Width();

    public abstract int getFont2Width();

    /** The characters in a line of the model's usual paper. */
    public abstract int getDefaultPaperWidth();
}
