package resto.back.accounting;

/** The sections of the balance sheet and of the profit and loss statement. */
public enum AccountTypeGroup {
    ASSETS,
    LIABILITIES,
    EQUITY,
    INCOME,
    EXPENSES
}
