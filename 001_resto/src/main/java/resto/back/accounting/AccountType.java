package resto.back.accounting;

/** The kind of an {@link Account}; it fixes the account's group. */
public enum AccountType {
    CASH(AccountTypeGroup.ASSETS),
    ACCOUNTS_RECEIVABLE(AccountTypeGroup.ASSETS),
    /** Stores: the goods held in them. */
    INVENTORY_ASSETS(AccountTypeGroup.ASSETS),
    OTHER_CURRENT_ASSET(AccountTypeGroup.ASSETS),
    ACCOUNTS_PAYABLE(AccountTypeGroup.LIABILITIES),
    EMPLOYEES_LIABILITY(AccountTypeGroup.LIABILITIES),
    OTHER_CURRENT_LIABILITY(AccountTypeGroup.LIABILITIES),
    EQUITY(AccountTypeGroup.EQUITY),
    INCOME(AccountTypeGroup.INCOME),
    COST_OF_GOODS_SOLD(AccountTypeGroup.EXPENSES),
    EXPENSES(AccountTypeGroup.EXPENSES);

    private final AccountTypeGroup group;

    AccountType(AccountTypeGroup group) {
        this.group = group;
    }

    public AccountTypeGroup getGroup() {
        return group;
    }

    /** Accounts of a system type are made and kept by the program (a store's account goes with the store). */
    public boolean isSystemType() {
        return this == INVENTORY_ASSETS;
    }
}
