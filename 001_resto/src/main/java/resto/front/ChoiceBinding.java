package resto.front;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.ProductTreeEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.protocol.RestApiError;
import resto.protocol.RestApiV3ErrorInfo;

/**
 * One entry of a modifier schema: a modifier (a product) or a modifier group with the amounts a
 * guest may choose; a group lists its modifiers as child bindings.
 */
@DataClassEntityField
public class ChoiceBinding {
    @NotNull
    private ProductTreeEntity modifier;
    private int minimumAmount;
    private int maximumAmount = 1;
    private int defaultAmount;
    private int freeOfChargeAmount;
    private boolean required;
    @DefaultNull
    @Nullable
    private List<ChoiceBinding> childModifiers;

    @ConstructorWithoutArgs
    protected ChoiceBinding() {
        modifier = null;
    }

    /** An optional binding: 0 to 1, none by default, none free. */
    public ChoiceBinding(@NotNull ProductTreeEntity modifier) {
        this.modifier = modifier;
    }

    @NotNull
    public ProductTreeEntity getModifier() {
        return modifier;
    }

    public void setModifier(@NotNull ProductTreeEntity modifier) {
        this.modifier = modifier;
    }

    public int getMinimumAmount() {
        return minimumAmount;
    }

    public int getMaximumAmount() {
        return maximumAmount;
    }

    public int getDefaultAmount() {
        return defaultAmount;
    }

    public int getFreeOfChargeAmount() {
        return freeOfChargeAmount;
    }

    public boolean isRequired() {
        return required;
    }

    @Nullable
    public List<ChoiceBinding> getChildModifiers() {
        return childModifiers;
    }

    public void setChildModifiers(@Nullable List<ChoiceBinding> childModifiers) {
        this.childModifiers = childModifiers;
    }

    /**
     * Checks the amounts of a modifier binding: min not above max, the default within them, the free
     * amount not above max, and, inside a group, max not above the group's max.
     */
    public void validateParams(@NotNull RestApiV3ErrorInfo info, @Nullable ChoiceBinding parent) {
        if (minimumAmount > maximumAmount) {
            info.error("minimumAmount", path -> RestApiError.back(path).format("minimumAmount is greater than maximumAmount: min:%d, max:%d",
                    minimumAmount, maximumAmount));
            return;
        }
        if (defaultAmount < minimumAmount || defaultAmount > maximumAmount) {
            info.error("defaultAmount", path -> RestApiError.back(path).format("defaultAmount:%d out of range: min:%d, max:%d",
                    defaultAmount, minimumAmount, maximumAmount));
        }
        if (freeOfChargeAmount > maximumAmount) {
            info.error("freeOfChargeAmount", path -> RestApiError.back(path).format("freeOfChargeAmount:%d greater than maximumAmount:%d",
                    freeOfChargeAmount, maximumAmount));
        }
        if (parent != null && maximumAmount > parent.getMaximumAmount()) {
            info.error("maximumAmount", path -> RestApiError.back(path).format("maximumAmount:%d greater than maximumAmount of the group:%d",
                    maximumAmount, parent.getMaximumAmount()));
        }
    }

    @Override
    public String toString() {
        return String.format("ChoiceBinding{%s, %d..%d}", modifier, minimumAmount, maximumAmount);
    }
}
