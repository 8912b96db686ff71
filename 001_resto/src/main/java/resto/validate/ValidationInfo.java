package resto.validate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;

/** Collects the errors a validation finds. */
public interface ValidationInfo {
    default void error(@NotNull String message) {
        error(message, null);
    }

    /**
     * @param message     what is wrong, for the log (and for the user when there is no displayable)
     * @param displayable the error as the user should see it, if there is one
     */
    void error(@NotNull String message, @Nullable DisplayableException displayable);
}
