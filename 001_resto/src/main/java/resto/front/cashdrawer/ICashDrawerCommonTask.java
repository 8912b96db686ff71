package resto.front.cashdrawer;

import resto.devices.agent.Callback;

/** A device that a cash drawer is connected to. */
public interface ICashDrawerCommonTask {
    void getCashDrawerStatus(Callback<? super CashDrawerResult> callback);
}
