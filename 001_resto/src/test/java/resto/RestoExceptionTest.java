/*
 * Checks RestoException's static helpers: message formatting with and without a cause, rethrowing
 * of unchecked and checked throwables, and the search along the cause chain.
 */
package resto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class RestoExceptionTest {
    @Test
    void formatsWithAndWithoutCause() {
        assertEquals("Menu template with id 'x' not found",
                RestoException.format("Menu template with id '%s' not found", "x").getMessage());
        // Without arguments the text is literal, so a stray % does not break it.
        assertEquals("100% done", RestoException.format("100% done").getMessage());
        IOException cause = new IOException("disk");
        // wrap(cause).format(...) builds the message from the pattern and keeps the very same
        // exception as cause, as assertSame proves.
        RestoException wrapped = RestoException.wrap(cause).format("Failed to backup %s", "db");
        assertEquals("Failed to backup db", wrapped.getMessage());
        assertSame(cause, wrapped.getCause());
    }

    @Test
    void rethrowKeepsUncheckedAndWrapsChecked() {
        IllegalStateException unchecked = new IllegalStateException();
        // An unchecked exception comes back as the same object, a checked one comes back wrapped
        // with itself as cause, and an Error is thrown rather than returned.
        assertSame(unchecked, RestoException.rethrow(unchecked));
        IOException checked = new IOException("io");
        assertSame(checked, RestoException.rethrow(checked).getCause());
        assertThrows(OutOfMemoryError.class, () -> RestoException.rethrow(new OutOfMemoryError()));
    }

    @Test
    void findsCausesThroughTheChain() {
        SQLException sql = new SQLException("deadlock");
        // The chain is RestoException, then RuntimeException, then SQLException, so the lookup
        // must walk two levels down. A null start yields null rather than an exception.
        Exception e = RestoException.wrap(new RuntimeException("hibernate", sql)).format("call failed");
        assertSame(sql, RestoException.getCauseOfType(e, SQLException.class));
        assertFalse(RestoException.hasCauseOfType(e, OutOfMemoryError.class));
        assertNull(RestoException.getCauseOfType(null, SQLException.class));
        // The message of each link is joined with the separator from the top down: "call failed",
        // "hibernate", "deadlock".
        assertEquals("call failed\nhibernate\ndeadlock", RestoException.getAllCausesMessage("\n", e));
    }
}
