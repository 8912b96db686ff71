/*
 * Turns an asynchronous agent reply into a blocking wait with a time limit. The reply side calls
 * completed or failed, which store the result under a private lock and wake any waiters. A caller
 * then uses waitOkResult, which returns the success result or throws AgentException on error, or
 * waitAnyResult, which returns whichever result is present. If nothing arrives within
 * timeoutMillis, the wait records a localized timeout error as the result.
 */
package resto.devices.agent;

import resto.brand.out.BrandInfo;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.Timeout;

public class AsyncCallback<TOkResult extends AgentOkResult> implements Callback<TOkResult> {

    /**
     * Monitor that guards both result fields; completed, failed and doWaitResult all synchronize
     * on it.
     */
    private final Object lock = new Object();

    private TOkResult okResult;
    private AgentErrorResult errorResult;
    private long timeoutMillis;

    public AsyncCallback(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public void completed(TOkResult result) {
        synchronized (lock) {
            this.okResult = result;
            lock.notifyAll();
        }
    }

    @Override
    public synchronized void failed(AgentErrorResult result) {
        synchronized (lock) {
            this.errorResult = result;
            lock.notifyAll();
        }
    }

    public TOkResult waitOkResult() throws InterruptedException, AgentException {
        doWaitResult();
        // The error is checked first, so if both completed and failed were called, this throws
        // instead of returning the success value.
        if (errorResult != null) {
            throw new AgentException(errorResult);
        }
        return okResult;
    }

    public AgentPostResult waitAnyResult() throws InterruptedException {
        doWaitResult();
        // The success result wins here when both are present. After a timeout, this returns the
        // synthesized error.
        return okResult != null ? okResult : errorResult;
    }

    private void doWaitResult() throws InterruptedException {
        // Runs before any blocking, so the executor's assertion decides whether waiting is allowed
        // from the current context.
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();
        synchronized (lock) {
            // A result that arrived earlier returns at once, with no timer started.
            if (isResultReceived()) {
                return;
            }
            // Created once outside the loop, so every further wait in this call uses the same
            // timeout object rather than a fresh one.
            Timeout timeout = new Timeout(timeoutMillis);
            while (!isResultReceived()) {
                timeout.waitOn(lock);
                if (timeout.occured()) {
                    break;
                }
            }
            if (!isResultReceived()) {
                // Stored as errorResult, so later waits count it as a received result and return
                // this same timeout error immediately.
                errorResult = new AgentErrorResult(LocalizationUtil.getMessage(RestoServerResources.Agent_timeout_short,
                        new Object[]{BrandInfo.POS_AGENT}));
            }
        }
    }

    private boolean isResultReceived() {
        return okResult != null || errorResult != null;
    }
}
