/*
 * Gathers validation errors in a list so a caller can read them after a validate call.
 * ValidationInfoUtils.assertNoErrors then turns that list into one thrown error.
 */
package resto.validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;

/** Keeps the errors in the order they were found. */
public class SimpleValidationInfo implements ValidationInfo {
    private final List<Error> errors = new ArrayList<>();

    @Override
    public void error(@NotNull String message, @Nullable DisplayableException displayable) {
        errors.add(new Error(message, displayable));
    }

    @NotNull
    public List<Error> getErrors() {
        // This is a read-only view, so errors added later still show through it, but callers
        // cannot add or remove any.
        return Collections.unmodifiableList(errors);
    }

    public record Error(@NotNull String message, @Nullable DisplayableException displayable) {
    }
}
