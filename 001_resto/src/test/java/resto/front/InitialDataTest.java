/*
 * Creates a test database, then runs the tests in their @Order. First,
 * InitialData.createIfDatabaseEmpty is run with a started TestDbEntityManager; the rows per entity
 * type are counted over plain JDBC, and repeat calls and a second started manager must add nothing
 * and resolve the created references. Second, CafeSetup.validateUserInput is checked against
 * edited XML and a saved LocalTax, and ChequePrintSettings against bad templates. The second test
 * calls createIfDatabaseEmpty itself, so it has data whether or not the first one ran.
 */
package resto.front;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import resto.DisplayableException;
import resto.back.accounting.Account;
import resto.back.accounting.ChartOfAccounts;
import resto.back.employees.payroll.RoleScheduleType;
import resto.back.localTax.LocalTax;
import resto.chain.corporation.Corporation;
import resto.chain.corporation.Department;
import resto.db.DbEntityManager;
import resto.db.Guid;
import resto.db.TestDbEntityManager;
import resto.db.XMLConverter;
import resto.db.hibernate.TestDatabase;
import resto.front.print.cheque.ChequePrintSettings;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.permissions.Permission;
import resto.replication.ServerInstance;
import resto.security.passwords.DefaultPasswords;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InitialDataTest {
    @BeforeAll
    static void createDatabase() throws Exception {
        TestDatabase.create();
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        TestDatabase.drop();
    }

    @Test
    @Order(1)
    void firstStartCreatesTheDataOnceAndTheAdministratorLogsIn() throws Exception {
        DbEntityManager em = TestDbEntityManager.start();
        // True on an empty database.
        assertTrue(InitialData.createIfDatabaseEmpty(em));
        Map<String, Long> rows = rowsByType();
        // The TreeMap sorts types by name, so toString gives a stable string of the counts per
        // type.
        assertEquals("{Account=15, CafeSetup=1, Corporation=1, DeliverySettings=1, Department=1, EdiSystem=4, Export1CMapping=1,"
                + " PenaltyOrBonusType=2, Role=1, ServerInstance=1, ServerNode=1, User=11}", rows.toString());
        // A second call answers false and adds no rows.
        assertFalse(InitialData.createIfDatabaseEmpty(em));
        assertEquals(rows, rowsByType());

        // A newly started manager sees the existing data, so it creates nothing either.
        DbEntityManager next = TestDbEntityManager.start();
        assertFalse(InitialData.createIfDatabaseEmpty(next));
        assertEquals(rows, rowsByType());
        CafeSetup cafe = next.getSingleton(CafeSetup.class);
        // The 11 User rows get local ids 0 to 10.
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10), next.getAll(User.class).stream()
                .map(User::getLocalId).sorted().collect(Collectors.toList()));
        // The account named Employees is the very instance stored under the fixed
        // employee-liabilities id.
        assertSame(next.get(Account.class, ChartOfAccounts.ID_EMPLOYEE_CURRENT_LIABILITIES),
                next.getAll(Account.class).stream().filter(a -> "Employees".equals(a.getName())).findFirst().orElseThrow());
        // The default invoice account is the same object as the cost-of-goods-sold account.
        assertSame(cafe.getAccounts().getCostOfGoodsSold(), cafe.getDefaultInvoiceAccountTo());
        assertSame(next.getSingleton(Department.class), next.getSingleton(ServerInstance.class).getRmsDepartment());
        assertEquals("Corporation", next.getSingleton(Corporation.class).getName());
        // The licence stand-in refuses the full edition.
        assertEquals(RoleScheduleType.BYTIME, cafe.getAdminRole().getScheduleType());

        User admin = next.getAll(User.class).stream().filter(u -> "admin".equals(u.getLoginName())).findFirst().orElseThrow();
        assertSame(cafe.getAdministrator(), admin);
        // The default admin password validates and the plain word "admin" does not.
        assertTrue(admin.isPasswordValid(DefaultPasswords.ADMIN.getRaw()));
        assertFalse(admin.isPasswordValid("admin"));
        assertTrue(admin.hasPermission(Permission.CAN_EDIT_MENU));
        // The system user lacks the menu permission that the admin holds.
        assertFalse(cafe.getSystemUser().hasPermission(Permission.CAN_EDIT_MENU));
    }

    @Test
    @Order(2)
    void eachSettingsRuleRefusesABadValue() {
        DbEntityManager em = TestDbEntityManager.start();
        InitialData.createIfDatabaseEmpty(em);
        CafeSetup cafe = em.getSingleton(CafeSetup.class);
        // The created settings pass every rule.
        cafe.validateUserInput();

        // The rules are tried on edited copies parsed from this XML, so cafe itself stays
        // unchanged.
        String xml = XMLConverter.INSTANCE.getXml(CafeSetup.class, cafe);
        assertRefused(RestoServerErrors.CafeSetup_error_operday_end_time_missed,
                xml.replaceFirst("<dayCloseTime>.*?</dayCloseTime>", "<dayCloseTime null=\"true\"/>"));
        // Java reads "$15" as group 1 followed by "5" because the pattern has one group, so hours
        // 23 become 5 in dayCloseTime; this relies on the created close time being 23 hours.
        assertRefused(RestoServerErrors.CafeSetup_error_operday_start_time_must_be_less_than_session_docs_time,
                xml.replaceFirst("(<dayCloseTime><hours>)23<", "$15<"));

        // A tax included in the price is accepted while VAT is included in dish prices, and
        // refused once VAT is not included; the message names the tax in quotes.
        em.runTransacted(() -> {
            LocalTax tax = new LocalTax(Guid.next(), "City tax", cafe.getAccounts().getRevenuesAccount());
            tax.setIncludedInPrice(true);
            tax.save();
        });
        cafe.validateUserInput();
        cafe.setIncludeNdsInDishPrice(false);
        assertEquals(LocalizationUtil.getMessage(RestoServerErrors.LocalTaxIncludedInPriceButVatIsNotIncludedInPrice, "\"City tax\""),
                assertThrows(DisplayableException.class, cafe::validateUserInput).getMessage());

        // Each of the two templates is refused when the header and footer are validated.
        for (String template : new String[]{"${TaxId} ${Owner}", "${TaxId"}) {
            assertThrows(DisplayableException.class, () -> new ChequePrintSettings("", template, "").validateHeaderAndFooter());
        }
    }

    /**
     * Parses the XML into a new CafeSetup and expects exactly the localised text of the given
     * error.
     */
    private static void assertRefused(RestoServerErrors error, String cafeXml) {
        CafeSetup changed = XMLConverter.INSTANCE.fromXmlString(CafeSetup.class, cafeXml);
        assertEquals(LocalizationUtil.getMessage(error),
                assertThrows(DisplayableException.class, changed::validateUserInput).getMessage());
    }

    private static Map<String, Long> rowsByType() throws Exception {
        Map<String, Long> rows = new TreeMap<>();
        // Uses its own JDBC connection outside the entity manager, so only committed rows are
        // counted.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + TestDatabase.getName(), "postgres", "");
             ResultSet rs = c.createStatement().executeQuery("SELECT type, COUNT(*) FROM entity GROUP BY type")) {
            while (rs.next()) {
                rows.put(rs.getString(1), rs.getLong(2));
            }
        }
        return rows;
    }
}
