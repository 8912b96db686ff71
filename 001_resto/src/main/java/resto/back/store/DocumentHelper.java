package resto.back.store;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.ChartOfAccounts;
import resto.back.documents.DocumentType;
import resto.front.CafeSetup;

/** Account rules shared by the store documents. */
public final class DocumentHelper {
    private DocumentHelper() {
    }

    /**
     * The account revenue of a document of the type is debited to: the account given, else the
     * suppliers (counteragents) account for invoices of a counteragent, else cash.
     */
    @NotNull
    public static Account getRevenueDebitAccountFor(@NotNull DocumentType type, @Nullable Account revenueDebitAccount) {
        if (revenueDebitAccount != null) {
            return revenueDebitAccount;
        }
        ChartOfAccounts accounts = CafeSetup.getCafe().getAccounts();
        return type == DocumentType.RETURNED_INVOICE || type == DocumentType.OUTGOING_INVOICE
                ? accounts.getSuppliersAccount() : accounts.getCashAssets();
    }
}
