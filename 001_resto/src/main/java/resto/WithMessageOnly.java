package resto;

import org.jetbrains.annotations.Nullable;

/**
 * An exception whose text for people differs from its technical {@link Throwable#getMessage()}.
 */
public interface WithMessageOnly {
    /** The text meant for the user, without technical details. */
    String getMessageOnly();

    /** The text for the user if {@code e} has one, else its message; null for null. */
    @Nullable
    static String getFrom(@Nullable Throwable e) {
        if (e instanceof WithMessageOnly) {
            return ((WithMessageOnly) e).getMessageOnly();
        }
        return e == null ? null : e.getMessage();
    }
}
