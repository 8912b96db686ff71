package resto.utils.exceptions;

import org.jetbrains.annotations.Nullable;

/** Thrown by a switch over an enum that meets a constant it has no branch for. */
public class EnumNotImplementedException extends UnsupportedOperationException {
    public EnumNotImplementedException(@Nullable Enum<?> value) {
        super(value == null ? "Not implemented for null"
                : String.format("Not implemented for %s.%s", value.getDeclaringClass().getSimpleName(), value.name()));
    }
}
