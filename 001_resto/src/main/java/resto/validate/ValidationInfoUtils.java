package resto.validate;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;

public final class ValidationInfoUtils {
    private ValidationInfoUtils() {
    }

    /**
     * Throws the errors found, if any, as one error for the user: a single error's own
     * displayable when it has one, else the texts of all errors, one a line.
     */
    public static void assertNoErrors(@NotNull SimpleValidationInfo info) {
        List<SimpleValidationInfo.Error> errors = info.getErrors();
        if (errors.isEmpty()) {
            return;
        }
        if (errors.size() == 1 && errors.get(0).displayable() != null) {
            throw errors.get(0).displayable();
        }
        throw new DisplayableException(errors.stream()
                .map(e -> e.displayable() != null ? e.displayable().getMessageOnly() : e.message())
                .collect(Collectors.joining("\n")));
    }
}
