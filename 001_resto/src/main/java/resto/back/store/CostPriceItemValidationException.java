package resto.back.store;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;

/** An item cannot be costed: the cost price it needs is missing or wrong. */
public class CostPriceItemValidationException extends DisplayableException {
    public CostPriceItemValidationException(@NotNull String message) {
        super(message);
    }
}
