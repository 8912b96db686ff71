/*
 * Checks that ValidationInfoUtils.assertNoErrors passes on empty validation info and otherwise
 * throws one DisplayableException for the user.
 */
package resto.validate;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import resto.DisplayableException;

class ValidationInfoUtilsTest {
    @Test
    void errorsAreThrownAsOneUserError() {
        SimpleValidationInfo info = new SimpleValidationInfo();
        assertDoesNotThrow(() -> ValidationInfoUtils.assertNoErrors(info));

        DisplayableException shown = new DisplayableException("Payment type Card needs a method");
        info.error("method of Card is null", shown);
        // A single error that carries a displayable exception rethrows that same instance.
        assertSame(shown, assertThrows(DisplayableException.class, () -> ValidationInfoUtils.assertNoErrors(info)));

        // The second error has no exception, so its own text is used, while the first contributes
        // its exception's message instead of its internal text; the two are joined by a newline.
        info.error("Close time is missing", null);
        assertEquals("Payment type Card needs a method\nClose time is missing",
                assertThrows(DisplayableException.class, () -> ValidationInfoUtils.assertNoErrors(info)).getMessageOnly());
    }
}
