package resto.front.print.cheque;

import resto.devices.agent.AgentOkResult;

/** What a cash register answers to a command. */
public class CashRegisterResult extends AgentOkResult {
}
