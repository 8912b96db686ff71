package resto.front.cashdrawer;

import resto.devices.agent.AgentOkResult;

/** The state of a cash drawer as its device reports it. */
public class CashDrawerResult extends AgentOkResult {
    private boolean opened;

    public CashDrawerResult(boolean opened) {
        this.opened = opened;
    }
}
