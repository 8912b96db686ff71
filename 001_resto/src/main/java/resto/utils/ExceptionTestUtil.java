package resto.utils;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;

/**
 * Lets testers make a call fail on purpose, where the server allows it (allowTestExceptions): a
 * name carrying the marker makes the call throw.
 */
public final class ExceptionTestUtil {
    /** The marker a name carries to ask for a test exception. */
    public static final String MARKER = "#TestException";

    private ExceptionTestUtil() {
    }

    /** Throws when the text carries the marker. */
    public static void assertNewTestException(@Nullable String text) {
        if (text != null && text.contains(MARKER)) {
            throw RestoException.format("Test exception requested by '%s'", text);
        }
    }
}
