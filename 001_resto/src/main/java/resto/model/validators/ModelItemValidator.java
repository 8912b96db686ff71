package resto.model.validators;

import org.jetbrains.annotations.NotNull;

import resto.model.ValidationInfo;
import resto.model.compare.ItemChangeInfo;

/** Checks whether a change of one model item between two versions is acceptable. */
@FunctionalInterface
public interface ModelItemValidator<T extends ItemChangeInfo<?, ?, ?>> {
    @NotNull
    ValidationInfo validate(@NotNull T changeInfo);
}
