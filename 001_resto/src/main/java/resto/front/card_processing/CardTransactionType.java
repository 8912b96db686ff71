package resto.front.card_processing;

import org.jetbrains.annotations.NotNull;

/** What a card transaction does with the card's account. */
public enum CardTransactionType {
    ACTIVATION("АКТИВАЦИЯ", true),
    PAY_IN("ПОПОЛНЕНИЕ", true),
    PAY_OUT("ОПЛАТА", true),
    VOID("ОТМЕНА", true),
    BALANCE("БАЛАНС", false);

    @NotNull
    private final String friendlyName;
    private final boolean financeTransaction;

    CardTransactionType(@NotNull String friendlyName, boolean financeTransaction) {
        this.friendlyName = friendlyName;
        this.financeTransaction = financeTransaction;
    }

    /** The name printed on cheques. */
    @NotNull
    public static String getFriendlyName(@NotNull CardTransactionType type) {
        return type.friendlyName;
    }

    /** Whether the transaction moves money (a balance query does not). */
    public static boolean isFinanceTransaction(@NotNull CardTransactionType type) {
        return type.financeTransaction;
    }
}
