package resto.validate;

import org.jetbrains.annotations.NotNull;

/** An object that can check its own consistency. */
public interface Validatable {
    /** Reports every inconsistency found to {@code info}. */
    void validate(@NotNull ValidationInfo info);
}
