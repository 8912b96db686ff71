package resto.back.documents;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction.PartType;
import resto.back.store.Product;

/** The totals of the transactions of (items of) a document, by side, account and product. */
public class DocumentTransactionsInfo {
    /** The earliest date of the transactions. */
    @NotNull
    private final DateTime date;
    private final List<PartTotal> parts = new ArrayList<>();

    public DocumentTransactionsInfo(@NotNull DateTime date) {
        this.date = date;
    }

    public void addPart(@NotNull PartType partType, @Nullable Account account, @Nullable Product product,
                        @NotNull BigDecimal amount, @NotNull BigDecimal sum, @NotNull BigDecimal sumNds) {
        parts.add(new PartTotal(partType, account, product, amount, sum, sumNds));
    }

    @NotNull
    public List<PartTotal> getParts() {
        return Collections.unmodifiableList(parts);
    }

    /** The totals of one side of a group of transactions. */
    public record PartTotal(@NotNull PartType partType, @Nullable Account account, @Nullable Product product,
                            @NotNull BigDecimal amount, @NotNull BigDecimal sum, @NotNull BigDecimal sumNds) {
    }
}
