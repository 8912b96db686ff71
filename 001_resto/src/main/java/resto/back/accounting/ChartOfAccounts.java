/*
 * Holds the restaurant's default accounts and builds them from fixed names. Each account's id is
 * Guid.named of "ChartOfAccounts." plus the field it is stored in, and the chart's own id comes
 * from the caller. The no-arg constructor leaves every field null. The Guid constructor creates
 * all fifteen accounts, each with its type, code and display name, and the getters return the
 * stored references.
 */
package resto.back.accounting;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;

/**
 * The restaurant's chart of accounts: the accounts its own postings go to. It is stored inside
 * {@code CafeSetup} by value; the accounts are entities of their own, referenced by id (the upgrade
 * scripts read them as {@code chartOfAccounts/<field>}).
 */
public class ChartOfAccounts {
    /**
     * Built by named(), so the argument passed to Guid.named is "ChartOfAccounts.main".
     */
    public static final Guid ID_MAIN_CHART = named("main");
    /** Also the employees' account of a database without a {@code CafeSetup} yet. */
    public static final Guid ID_EMPLOYEE_CURRENT_LIABILITIES = named("employeeCurrentLiabilities");

    /**
     * Set from the constructor argument rather than from a field name like the accounts' ids.
     */
    private Guid id;
    private Account cashAssets;
    private Account cashInTheWay;
    private Account moneyGivenOnAccount;
    private Account suppliersAccount;
    private Account employeeCurrentLiabilities;
    private Account prepayAccount;
    private Account salesNdsAccount;
    private Account openingBalance;
    private Account revenuesAccount;
    private Account revenuesWithoutDiscountsAccount;
    private Account discountsAccount;
    private Account revenueIncoming;
    private Account costOfGoodsSold;
    private Account inventoryShortage;
    private Account inventorySurplus;

    @ConstructorWithoutArgs
    protected ChartOfAccounts() {
    }

    /** Creates and saves the default accounts; call inside a transaction. */
    public ChartOfAccounts(Guid id) {
        this.id = id;
        // Codes group the accounts by kind: 1.x assets, 2.x liabilities, 3.x equity, 4.x income
        // and 5.x costs and expenses.
        cashAssets = account("cashAssets", AccountType.CASH, "1.1", "Cash");
        cashInTheWay = account("cashInTheWay", AccountType.OTHER_CURRENT_ASSET, "1.2", "Cash in transit");
        moneyGivenOnAccount = account("moneyGivenOnAccount", AccountType.ACCOUNTS_RECEIVABLE, "1.3",
                "Money given on account");
        suppliersAccount = account("suppliersAccount", AccountType.ACCOUNTS_PAYABLE, "2.1", "Suppliers");
        // Built without account() so the id is the public constant. That constant is
        // named("employeeCurrentLiabilities"), the same Guid.named argument account() would have
        // produced for this field.
        employeeCurrentLiabilities = new Account(ID_EMPLOYEE_CURRENT_LIABILITIES, AccountType.EMPLOYEES_LIABILITY,
                "2.2", "Employees", "");
        prepayAccount = account("prepayAccount", AccountType.OTHER_CURRENT_LIABILITY, "2.3", "Prepayments received");
        salesNdsAccount = account("salesNdsAccount", AccountType.OTHER_CURRENT_LIABILITY, "2.4", "VAT on sales");
        openingBalance = account("openingBalance", AccountType.EQUITY, "3.1", "Opening balance");
        revenuesAccount = account("revenuesAccount", AccountType.INCOME, "4.1", "Revenue");
        revenuesWithoutDiscountsAccount = account("revenuesWithoutDiscountsAccount", AccountType.INCOME, "4.2",
                "Revenue before discounts");
        discountsAccount = account("discountsAccount", AccountType.INCOME, "4.3", "Discounts");
        revenueIncoming = account("revenueIncoming", AccountType.INCOME, "4.4", "Other income");
        costOfGoodsSold = account("costOfGoodsSold", AccountType.COST_OF_GOODS_SOLD, "5.1", "Cost of goods sold");
        inventoryShortage = account("inventoryShortage", AccountType.EXPENSES, "5.2", "Inventory shortage");
        // Built last but coded 4.5 and typed INCOME, so by its code it sits with the revenue
        // accounts, not with the shortage account above it.
        inventorySurplus = account("inventorySurplus", AccountType.INCOME, "4.5", "Inventory surplus");
    }

    /**
     * Prefixes the class's simple name and a dot, e.g. named("cashAssets") passes
     * "ChartOfAccounts.cashAssets" to Guid.named.
     */
    private static Guid named(String name) {
        return Guid.named(ChartOfAccounts.class.getSimpleName() + "." + name);
    }

    /**
     * The field name is also the id source, so renaming the field argument changes the id of the
     * account built for it.
     */
    private static Account account(String field, AccountType type, String code, String name) {
        return new Account(named(field), type, code, name, "");
    }

    public Account getCashAssets() {
        return cashAssets;
    }

    public Account getMoneyGivenOnAccount() {
        return moneyGivenOnAccount;
    }

    public Account getSuppliersAccount() {
        return suppliersAccount;
    }

    public Account getPrepayAccount() {
        return prepayAccount;
    }

    public Account getSalesNdsAccount() {
        return salesNdsAccount;
    }

    public Account getOpeningBalance() {
        return openingBalance;
    }

    public Account getRevenuesAccount() {
        return revenuesAccount;
    }

    public Account getRevenuesWithoutDiscountsAccount() {
        return revenuesWithoutDiscountsAccount;
    }

    public Account getDiscountsAccount() {
        return discountsAccount;
    }

    public Account getRevenueIncoming() {
        return revenueIncoming;
    }

    public Account getCostOfGoodsSold() {
        return costOfGoodsSold;
    }

    public Account getInventoryShortage() {
        return inventoryShortage;
    }

    public Account getInventorySurplus() {
        return inventorySurplus;
    }
}
