package resto.model.validators;

import java.util.List;

import resto.model.ValidationInfo;
import resto.model.compare.TypeChangeInfo;

/** The validators applied to each kind of model item. */
public final class ModelValidatorsRegistry {
    /**
     * Values stored with one type cannot be read as another, so any change of a type (its class
     * or a type argument) is reported.
     */
    public static final List<ModelItemValidator<TypeChangeInfo>> TYPE_VALIDATORS = List.of(
            change -> switch (change.getChangeStatus()) {
                case NOT_CHANGED -> ValidationInfo.valid();
                case ADDED -> ValidationInfo.invalid("Type " + change.getNewItemInfo() + " added");
                case REMOVED -> ValidationInfo.invalid("Type " + change.getCurrentItemInfo() + " removed");
                case CHANGED -> ValidationInfo.invalid(
                        "Type " + change.getCurrentItemInfo() + " changed to " + change.getNewItemInfo());
            });

    private ModelValidatorsRegistry() {
    }
}
