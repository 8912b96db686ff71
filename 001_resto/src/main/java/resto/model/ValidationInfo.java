/*
 * A null message marks the valid outcome, so isValid and toString derive everything from that one
 * field, and one shared instance serves every valid result.
 */
package resto.model;

import org.jetbrains.annotations.Nullable;

/** The outcome of one model validator: valid, or invalid with the reason. */
public final class ValidationInfo {
    private static final ValidationInfo VALID = new ValidationInfo(null);

    @Nullable
    private final String message;

    private ValidationInfo(@Nullable String message) {
        this.message = message;
    }

    public static ValidationInfo valid() {
        return VALID;
    }

    /**
     * A null message gives an object that reports itself valid.
     */
    public static ValidationInfo invalid(String message) {
        return new ValidationInfo(message);
    }

    public boolean isValid() {
        return message == null;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return isValid() ? "valid" : message;
    }
}
