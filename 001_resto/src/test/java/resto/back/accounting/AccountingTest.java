/*
 * Integration tests of accounting against a fresh PostgreSQL test database. They cover where the
 * chart of accounts is kept, postings from order payments and opening balances, and store
 * balances, listings, turnovers and deletions through DbTransactionsDao. The database is created
 * once before all tests and dropped after them, and all tests share one entity manager, one DAO
 * and one lazily built chart, so data written by one test stays visible to the next. The test
 * ordered first edits the stored cafe settings and puts them back.
 */
package resto.back.accounting;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import resto.RestoException;
import resto.back.accounting.aggregation.GroupField;
import resto.back.accounting.aggregation.ValueField;
import resto.back.accounting.dao.DbTransactionsDao;
import resto.back.accounting.dao.TransactionsDao.SortOrder;
import resto.back.documents.DocumentTransactionsInfo;
import resto.back.reports.StoreProductPair;
import resto.back.sales.OrderPaymentEvent;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.db.DbEntityManager;
import resto.db.Guid;
import resto.db.TestDbEntityManager;
import resto.db.XMLConverter;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TestDatabase;
import resto.front.CafeSetup;
import resto.front.InitialData;
import resto.front.payment.VoucherPaymentType;
import resto.index.IntervalCriteria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AccountingTest {
    private static DbEntityManager em;
    private static DbTransactionsDao dao;
    private static ChartOfAccounts chart;

    /**
     * The database is created first, then the entity manager and the DAO that work on it.
     */
    @BeforeAll
    static void start() throws Exception {
        TestDatabase.create();
        em = TestDbEntityManager.start();
        dao = new DbTransactionsDao(em);
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        TestDatabase.drop();
    }

    /**
     * Initial data is loaded only when the database is empty, and the chart is cached in a static
     * field, so every test uses the same chart and accounts.
     */
    private static ChartOfAccounts chart() {
        if (chart == null) {
            InitialData.createIfDatabaseEmpty(em);
            chart = em.getSingleton(CafeSetup.class).getAccounts();
        }
        return chart;
    }

    @Test
    @Order(1)
    void theChartSitsInTheCafeSettingsWhereTheIndexFilterReadsIt() throws Exception {
        // The filter substitutes the employee liabilities account id for %s. Swapping that id in
        // the stored XML changes the output, which shows the id is read from the stored settings.
        IndexFilterByAccountConditionProvider filter = new IndexFilterByAccountConditionProvider.EmployeeCurrentLayabilities();
        String employees = ChartOfAccounts.ID_EMPLOYEE_CURRENT_LIABILITIES.format();
        assertEquals("to_account = '" + employees + "'", filter.apply("to_account = '%s'"));
        Account cash = chart().getCashAssets();
        assertNotNull(em.get(Account.class, ChartOfAccounts.ID_EMPLOYEE_CURRENT_LIABILITIES));
        // This is a fresh random id, used only to see that the filter follows the stored value.
        String other = Guid.next().format();
        replaceInCafeSetup(employees, other);
        assertEquals("to_account = '" + other + "'", filter.apply("to_account = '%s'"));
        // The original id is put back so the tests that follow see the chart unchanged.
        replaceInCafeSetup(other, employees);

        assertTrue(cash.isCustomTransactionsAllowed());
        // Putting a cash account under the suppliers account is refused because parent and child
        // types differ. Only the message prefix is checked.
        RestoException refused = assertThrows(RestoException.class, () -> cash.setParent(chart().getSuppliersAccount()));
        assertTrue(refused.getMessage().startsWith("Parent account should be the same type as child"), refused.getMessage());
    }

    /**
     * Rewrites the CafeSetup XML in the entity table directly over JDBC by plain text replacement,
     * outside the entity manager.
     */
    private static void replaceInCafeSetup(String from, String to) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + TestDatabase.getName(), "postgres", "")) {
            c.createStatement().executeUpdate("UPDATE entity SET xml = replace(xml, '" + from + "', '" + to + "') WHERE type = 'CafeSetup'");
        }
    }

    @Test
    void orderPaymentsAndOpeningBalancesArePostedFromTheirSources() {
        ChartOfAccounts accounts = chart();
        Guid orderId = Guid.next();
        // The event carries the order id that the getByOrderIds lookup below filters on.
        OrderPaymentEvent event = XMLConverter.INSTANCE.fromXmlString(OrderPaymentEvent.class,
                "<r><id>" + Guid.next() + "</id><date>2023-05-01T12:00:00.000Z</date><orderId>" + orderId + "</orderId></r>");
        // The voucher type and the till are each saved in their own transaction before the
        // postings that refer to them.
        VoucherPaymentType voucher = em.callTransacted(() -> new VoucherPaymentType(Guid.next(), "Gift", new BigDecimal("500"), null));
        Account till = em.callTransacted(() -> new Account(Guid.next(), AccountType.CASH, "Till 2"));
        em.runTransacted(() -> {
            voucher.setRevenueAccount(accounts.getCashAssets());
            // Two vouchers with a nominal of 500 each, paid for a sum of 1000 against the order.
            new VoucherOrderTransaction(voucher, new BigDecimal("1000"), null, event, 2).save();
            // 50 in tips leaves the till; the assertion below shows it goes to revenue incoming.
            new TipsPaymentTransaction(voucher, till, new BigDecimal("50"), event).save();
            till.setStartBalanceDate(date("2023-01-01"));
            till.setStartBalanceSum(new BigDecimal("300"));
            // Posts the till's opening balance of 300 as of 2023-01-01.
            new OpeningBalanceTransaction(till).save();
        });

        // Results are keyed by class so each kind can be fetched. The size check below shows the
        // order yields exactly the voucher and tips postings, and the opening balance is not among
        // them.
        Map<Class<?>, OrderPaymentTransaction> byClass = new HashMap<>();
        HibernateSession.execReadonly(() -> dao.getByOrderIds(List.of(orderId)).forEach(t -> byClass.put(t.getClass(), t)));
        VoucherOrderTransaction vouchers = (VoucherOrderTransaction) byClass.get(VoucherOrderTransaction.class);
        assertEquals(2, vouchers.getVouchersNum());
        assertEquals(0, new BigDecimal("500").compareTo(vouchers.getNominal()));
        assertEquals(0, new BigDecimal("1000").compareTo(vouchers.getSum()));
        // A voucher posting reports its type as CARD.
        assertEquals(TransactionType.CARD, vouchers.getType());
        assertEquals(accounts.getRevenueIncoming(), byClass.get(TipsPaymentTransaction.class).getAccountTo());
        assertEquals(2, byClass.size());

        // The till got its opening balance from the opening-balance account, and 50 went out of it as tips.
        assertEquals(0, new BigDecimal("250").compareTo(dao.getTotalSum(date("2023-06-01"), till)));
        // The opening-balance account is the other side of the 300, so its total is -300.
        assertEquals(0, new BigDecimal("-300").compareTo(dao.getTotalSum(date("2023-06-01"), accounts.getOpeningBalance())));
    }

    @Test
    void storeBalancesListingsAndDeletions() {
        ChartOfAccounts accounts = chart();
        // Entities are built from minimal XML; the store's type is INVENTORY_ASSETS.
        Store store = XMLConverter.INSTANCE.fromXmlString(Store.class, "<r><id>" + Guid.next()
                + "</id><name><customValue>Main</customValue></name><type>INVENTORY_ASSETS</type><description/></r>");
        Product product = XMLConverter.INSTANCE.fromXmlString(Product.class, "<r><id>" + Guid.next()
                + "</id><name><customValue>Flour</customValue></name></r>");
        Product other = XMLConverter.INSTANCE.fromXmlString(Product.class, "<r><id>" + Guid.next()
                + "</id><name><customValue>Salt</customValue></name></r>");
        em.runTransacted(() -> {
            store.save();
            product.save();
            other.save();
            // 10 units of flour worth 100 come from suppliers into the store on the 1st.
            new AccountingTransaction(date("2024-03-01"), TransactionType.INCOMING_SERVICE, new AccountingTransactionPart(accounts.getSuppliersAccount()),
                    new AccountingTransactionPart(store, product, BigDecimal.TEN), new BigDecimal("100")).save();
            // 3 units worth 30 are written off to cost of goods sold on the 5th, which leaves 7
            // units worth 70.
            new AccountingTransaction(date("2024-03-05"), TransactionType.WRITEOFF, new AccountingTransactionPart(store, product, new BigDecimal("3")),
                    new AccountingTransactionPart(accounts.getCostOfGoodsSold()), new BigDecimal("30")).save();
            // Each product gets a cost correction on the 7th with amount 0 and sum 1.
            for (Product p : List.of(product, other)) {
                new AccountingTransaction(date("2024-03-07"), TransactionType.STORE_COST_CORRECTION, new AccountingTransactionPart(accounts.getCostOfGoodsSold()),
                        new AccountingTransactionPart(store, p, BigDecimal.ZERO), BigDecimal.ONE).save();
            }
        });
        IntervalCriteria<Date> march = IntervalCriteria.betweenIncludingLower(date("2024-03-01"), date("2024-04-01"));
        // Deletes only the flour correction in March; the salt correction stays.
        HibernateSession.exec(() -> dao.deleteStoreCostCorrections(march, new StoreProductPair(store, product)));

        // Flour in the store, newest first: with the correction on the 7th gone, only the 5th and
        // the 1st remain.
        assertEquals(List.of(date("2024-03-05"), date("2024-03-01")), dates(() -> dao.selectRange(march, store, product, SortOrder.DESCENDING)));
        // Over both products in ascending order, the salt correction on the 7th is still there.
        assertEquals(List.of(date("2024-03-01"), date("2024-03-05"), date("2024-03-07")),
                dates(() -> dao.selectRange(march, Set.of(store), Set.of(product, other), SortOrder.ASCENDING)));
        // An interval from the 10th to the 10th holds no instant, so the listing is empty.
        assertEquals(List.of(), dates(() -> dao.selectRange(IntervalCriteria.betweenIncludingLower(tenth(), tenth()), store, product, SortOrder.ASCENDING)));
        // As of the 10th, flour stands at 10 - 3 = 7 units and 100 - 30 = 70 in value.
        Date tenth = tenth();
        assertEquals(0, new BigDecimal("7").compareTo(dao.getTotalAmount(tenth, store, product)));
        assertEquals(0, new BigDecimal("70").compareTo(dao.getTotalSum(tenth, store, product)));
        // On the 5th the amount is still 10, so the write-off dated that midnight is not counted:
        // the date bound is exclusive.
        assertEquals(0, BigDecimal.TEN.compareTo(dao.getTotalAmount(date("2024-03-05"), store, product)));
        assertEquals(0, new BigDecimal("7").compareTo(dao.getTotalGroupedAmount(tenth, store).getAmount(product)));
        // The suppliers account gave out 100, so its balance is -100.
        assertEquals(0, new BigDecimal("-100").compareTo(dao.getTotalSum(tenth, accounts.getSuppliersAccount())));
        // Amount turnover for a whole store is not supported by this DAO.
        assertThrows(UnsupportedOperationException.class, () -> dao.getTotalAmountTurnover(tenth, store));

        Map<Object, Integer> turnover = new HashMap<>();
        // Turnover from the 1st to the 6th, grouped by account: store 100 - 30 = 70, suppliers
        // -100, cost of goods sold 30. The corrections on the 7th fall outside the range.
        dao.<BigDecimal>getTurnoverGroupedValue(date("2024-03-01"), date("2024-03-06"), new HashMap<>(), List.of(GroupField.ACCOUNT), ValueField.SUM)
                .getAmounts().forEach((key, sum) -> turnover.put(key.get(GroupField.ACCOUNT), sum.intValueExact()));
        assertEquals(Map.of(store, 70, accounts.getSuppliersAccount(), -100, accounts.getCostOfGoodsSold(), 30), turnover);

        // An unknown document id gives an info with no parts rather than null.
        DocumentTransactionsInfo none = HibernateSession.execReadonly(() -> dao.getDocumentTransactionsInfo(Guid.next(), Set.of()));
        assertTrue(none.getParts().isEmpty());
        // Salt holds its correction sum of 1 until the deletion below.
        assertEquals(0, BigDecimal.ONE.compareTo(dao.getTotalSum(tenth, store, other)));
        // Only salt's correction is left in March, so one row is deleted.
        assertEquals(1, dao.deleteTransactionsOfType(store, march, TransactionType.STORE_COST_CORRECTION));
        assertEquals(0, BigDecimal.ZERO.compareTo(dao.getTotalSum(tenth, store, other)));
        // Flour is untouched by that deletion and still stands at 70.
        assertEquals(0, new BigDecimal("70").compareTo(dao.getTotalSum(tenth, store, product)));
    }

    /**
     * Consumes the listing inside a read-only session and keeps only the dates, in listing order.
     */
    private static List<Date> dates(Supplier<Iterator<? extends TransactionWrapper>> listing) {
        List<Date> result = new ArrayList<>();
        HibernateSession.execReadonly(() -> listing.get().forEachRemaining(w -> result.add(w.getDate())));
        return result;
    }

    private static Date tenth() {
        return date("2024-03-10");
    }

    /**
     * Parses to midnight in the default time zone. The checked parse exception is rethrown
     * unchecked so the helper can be used inside lambdas.
     */
    private static Date date(String day) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(day);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
