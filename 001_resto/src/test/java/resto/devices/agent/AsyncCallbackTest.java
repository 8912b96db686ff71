/*
 * Registers an executor and a message accessor, then checks AsyncCallback waiting. A wait with no
 * answer times out into an AgentException with a localised message, and an answer given from
 * another thread is returned as the same object. Any wait inside an executor context is refused.
 * The second test checks that PiritFnDriverSettings compare by value, also after an XML round
 * trip.
 */
package resto.devices.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.TestEntityManager;
import resto.db.XMLConverter;
import resto.localization.LocaleAccessor;
import resto.localization.RestoMessageSourceAccessor;

class AsyncCallbackTest {
    @Test
    void waitGetsTheAnswerOrTimesOutAndIsRefusedInsideTransactions() throws Exception {
        RestoExecutor executor = new RestoExecutor();
        RestoServiceLocator.register(RestoExecutor.class, executor);
        RestoServiceLocator.register(RestoMessageSourceAccessor.class, new RestoMessageSourceAccessor(LocaleAccessor.DEFAULT_LOCALE_ACCESSOR));

        // Nothing completes this callback, so the short wait ends in the timeout message.
        AgentException timeout = assertThrows(AgentException.class, new AsyncCallback<>(200)::waitOkResult);
        assertEquals("POS agent did not answer in time.", timeout.getMessage());

        AsyncCallback<AgentOkResult> answered = new AsyncCallback<>(10_000);
        AgentOkResult ok = new AgentOkResult();
        // The answer arrives on another thread, and the wait returns that same object.
        new Thread(() -> answered.completed(ok)).start();
        assertSame(ok, answered.waitOkResult());

        // Inside an executor context even a callback that already has its answer refuses to wait;
        // leaveContext is in finally so the context does not leak into later code.
        executor.enterContext();
        try {
            assertThrows(IllegalStateException.class, answered::waitAnyResult);
        } finally {
            executor.leaveContext();
        }
    }

    @Test
    void driverSettingsCompareByValueAlsoAfterXml() {
        TestEntityManager.register();
        PiritFnDriverSettings settings = new PiritFnDriverSettings(true, 3, 115200);
        assertEquals(settings, XMLConverter.INSTANCE.fromXmlString(PiritFnDriverSettings.class,
                XMLConverter.INSTANCE.getXml(PiritFnDriverSettings.class, settings)));
        // Changing either of the first two constructor values breaks equality.
        assertNotEquals(settings, new PiritFnDriverSettings(false, 3, 115200));
        assertNotEquals(settings, new PiritFnDriverSettings(true, 4, 115200));
    }
}
