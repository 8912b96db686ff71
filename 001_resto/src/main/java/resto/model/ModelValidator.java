package resto.model;

import java.util.function.Function;

/** Shared pieces of the model comparison and its validators. */
public final class ModelValidator {
    /** Items of two model versions are matched by name. */
    public static final Function<AbstractInfo, String> ITEM_NAME_FUNCTION = AbstractInfo::getName;

    private ModelValidator() {
    }
}
