package resto.back.store.pricelist;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;

/** What saving price lists came to: the errors found, and whether the lists were saved. */
@DataClass
public class PriceListSaveResult {
    @NotNull
    private List<String> errors = new ArrayList<>();
    private boolean saved;

    PriceListSaveResult() {
    }

    void addError(@NotNull String error) {
        errors.add(error);
    }

    void setSaved(boolean saved) {
        this.saved = saved;
    }

    @NotNull
    public List<String> getErrors() {
        return errors;
    }
}
