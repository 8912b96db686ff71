/*
 * Checks how RestoRuntimeManager gates requests by start-up state and licence check, and how its
 * shutdown runs listeners and then refuses work.
 */
package resto;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import resto.core.RequestProcessingInfo;
import resto.core.RequestProcessingType;
import resto.web.ServiceUnavailableException;

class RestoRuntimeManagerTest {
    /**
     * Builds a request info that gives only the two values the gate reads: processing type and
     * whether a licence is needed.
     */
    private static RequestProcessingInfo request(RequestProcessingType type, boolean licenseRequired) {
        return new RequestProcessingInfo() {
            public RequestProcessingType getProcessingType() {
                return type;
            }

            public boolean isLicenseRequired() {
                return licenseRequired;
            }
        };
    }

    @Test
    void gatesRequestsByStateAndLicence() {
        RestoRuntimeManager manager = new RestoRuntimeManager();
        RequestProcessingInfo page = request(RequestProcessingType.REJECT_WHILE_STARTING, true);
        RequestProcessingInfo allowed = request(RequestProcessingType.PROCESS_WHILE_STARTING, false);
        // Before setStarted, a request that is rejected while starting gets 503. A request allowed
        // during start-up that needs no licence passes.
        assertEquals(503, assertThrows(ServiceUnavailableException.class, () -> manager.assertStarted(page)).getStatus());
        assertDoesNotThrow(() -> manager.assertStarted(allowed));
        manager.setStarted();
        // Started is not enough: without a passing licence check a licensed request is refused.
        assertEquals(403, assertThrows(ServiceUnavailableException.class, () -> manager.assertStarted(page)).getStatus());
        // The licence check is a boolean supplier. Once it answers true, the request that got 403
        // passes.
        manager.setLicenseCheck(() -> true);
        assertDoesNotThrow(() -> manager.assertStarted(page));
    }

    @Test
    void shutdownRunsListenersInReverseThenRefusesWork() {
        RestoRuntimeManager manager = new RestoRuntimeManager();
        List<String> calls = new ArrayList<>();
        manager.addShutdownListener(() -> calls.add("first"));
        // The listener in the middle throws. "first" is still recorded, so one failing listener
        // does not stop the rest.
        manager.addShutdownListener(() -> {
            throw new IllegalStateException("fails");
        });
        manager.addShutdownListener(() -> calls.add("last"));
        manager.shutdown();
        // "last" comes before "first": listeners run in reverse of their registration order.
        assertEquals(List.of("last", "first"), calls);
        // After shutdown, assertWorking throws RestoException.
        assertThrows(RestoException.class, manager::assertWorking);
    }
}
