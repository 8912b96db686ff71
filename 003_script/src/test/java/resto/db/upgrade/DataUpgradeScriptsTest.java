/*
 * Runs data upgrade scripts on tables and entity XML laid out as an older version left them, then
 * checks the resulting rows, columns and XML. Each test first drops and recreates the tables in
 * their old form with raw SQL. It saves entity rows through save, runs the scripts through RUNNER,
 * and reads the results back with query and columnExists. Every helper opens its own
 * USER_CONNECTION. The scripts run twice, to show that a second run changes nothing and does not
 * fail.
 */
package resto.db.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.datasource.RestoDataSource;
import resto.db.hibernate.TestDatabase;
import resto.db.metadata.ClassesRegistry;
import resto.db.upgrade.properties.RestoUpgradeProperties;
import resto.db.upgrade.script.PermissionUpgradeScript;
import resto.db.upgrade.script.v9_2.AddOrderPaymentEventCouponInfos;
import resto.db.upgrade.script.v9_3.AddSessionRevenueEntryDateColumnUpgrade;
import resto.db.upgrade.script.v9_4.AddTreeMenuChangeDocumentIncludedDepartmentsUpgrade;

/** The bulk migrations and the column and XML scripts on rows an older version left. */
class DataUpgradeScriptsTest {
    /**
     * Shared by both tests; it runs the scripts it is given, in list order.
     */
    private static final DefaultUpgradeScriptRunner RUNNER = new DefaultUpgradeScriptRunner("test");

    /**
     * Runs once for the class. RestoUpgradeProperties is registered with RestoServiceLocator
     * before any script runs.
     */
    @BeforeAll
    static void createDatabase() throws Exception {
        TestDatabase.create();
        RestoServiceLocator.register(RestoUpgradeProperties.class, new RestoUpgradeProperties());
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        TestDatabase.drop();
    }

    @Test
    void bulkMigrationsTurnOldRowsIntoTheNewForm() throws Exception {
        // The close event's id is known in advance because SessionRevenueEntry refers to it before
        // the event row exists.
        Guid closeEvent = Guid.next();
        Guid department = save("Department", "<r/>");
        Guid soup = save("Product", "<r><name><customValue>Soup</customValue></name><num>00012</num></r>");
        Guid document = Guid.next();
        // DROP ... CASCADE first, so the old layouts are created whatever TestDatabase made.
        // OrderPaymentEvent keeps its coupon as separate series and number columns.
        // SessionRevenueEntry has no date and refers to a close event dated 2021-02-03 04:05:06.
        // The document item refers to one department and to the Soup product.
        exec("DROP TABLE IF EXISTS OrderPaymentEvent, SessionRevenueEntry, TreeMenuChangeDocumentItem, TreeMenuChangeDocument CASCADE;"
                + "CREATE TABLE OrderPaymentEvent (id uuid PRIMARY KEY, date timestamp, couponInfoSeries varchar(255), couponInfoNumber varchar(255));"
                + "INSERT INTO OrderPaymentEvent VALUES ('" + Guid.next() + "', '2020-01-05', 'A1', '42');"
                + "INSERT INTO UserActionEvent (dtype, id, revision, revisionPart, date) VALUES ('CSE', '" + closeEvent + "', 0, 0, '2021-02-03 04:05:06');"
                + "CREATE TABLE SessionRevenueEntry (id uuid PRIMARY KEY, closeEvent uuid);"
                + "INSERT INTO SessionRevenueEntry VALUES ('" + Guid.next() + "', '" + closeEvent + "');"
                + "CREATE TABLE TreeMenuChangeDocument (id uuid PRIMARY KEY);"
                + "CREATE TABLE TreeMenuChangeDocumentItem (id uuid, document_id uuid, including boolean, includeForCategories text,"
                + " pricesForCategories text, departments text, product uuid);"
                + "INSERT INTO TreeMenuChangeDocument VALUES ('" + document + "');"
                + "INSERT INTO TreeMenuChangeDocumentItem VALUES ('" + Guid.next() + "', '" + document + "', false, '<r><k>x</k></r>',"
                + " '<r><k>y</k></r>', '<r><i cls=\"Department\">" + department + "</i></r>', '" + soup + "')");
        // The second pass must find the same results as the first, so each script has to cope with
        // its own output.
        for (int run = 0; run < 2; run++) {
            RUNNER.runScripts(List.of(new AddOrderPaymentEventCouponInfos(), new AddSessionRevenueEntryDateColumnUpgrade(),
                    new AddTreeMenuChangeDocumentIncludedDepartmentsUpgrade()));
            // The series and number become one map, with the series "A1" as key and the number
            // "42" as value.
            assertEquals("<r><k>A1</k><v><i>42</i></v></r>", query("SELECT couponInfos FROM OrderPaymentEvent"));
            // The entry takes its close event's date, and the date column ends up NOT NULL ("NO").
            assertEquals("2021-02-03 04:05:06|NO", query("SELECT date || '|' || (SELECT is_nullable FROM information_schema.columns"
                    + " WHERE table_name = 'sessionrevenueentry' AND column_name = 'date') FROM SessionRevenueEntry"));
            String departments = "<r><i cls=\"Department\">" + department + "</i></r>";
            // The summary is built from the product's name and num, "Soup(00012)". Both
            // departments and includedDepartments take the item's department list.
            assertEquals("Soup(00012)|" + departments + "|" + departments,
                    query("SELECT documentSummary || '|' || departments || '|' || includedDepartments FROM TreeMenuChangeDocument"));
        }
        // After migration, the old series column is gone.
        assertFalse(columnExists("OrderPaymentEvent", "couponInfoSeries"));
    }

    /** Every script that is not a permission one, twice, on an older database (no menu change document table). */
    @Test
    void columnAndXmlScriptsChangeAnOlderDatabase() throws Exception {
        // The CafeSetup's cashInTheWay account is what ExternalApiPaymentType is expected to end
        // up with as its cashReceiptAccount.
        Guid cashInTheWay = save("Account", "<r/>");
        save("CafeSetup", "<r><chartOfAccounts><cashInTheWay cls=\"Account\">" + cashInTheWay + "</cashInTheWay></chartOfAccounts></r>");
        save("Corporation", "<r/>");
        save("Terminal", "<r><name>T1</name></r>");
        save("User", "<r><supplier>true</supplier></r>");
        save("Product", "<r><barcodes><k>1</k><v><code>1</code></v></barcodes></r>");
        save("ExternalApiPaymentType", "<r/>");
        // TreeMenuChangeDocument is dropped so the scripts that use it meet an older database.
        // Customer's street column starts at 10 characters, and DeliveryPaymentItem and
        // ItemSaleEvent start with only an id.
        exec("DROP TABLE IF EXISTS TreeMenuChangeDocument, Customer, DeliveryPaymentItem, ItemSaleEvent CASCADE;"
                + "CREATE TABLE Customer (id uuid, counteragentInfo_fullAddress_street varchar(10));"
                + "CREATE TABLE DeliveryPaymentItem (id uuid); CREATE TABLE ItemSaleEvent (id uuid)");
        // Permission scripts are left out, and 22 scripts remain from the configured list.
        List<UpgradeScript> scripts = new UpgradeScriptsConfiguration(new ClassesRegistry()).getUpgradeScripts().stream()
                .filter(script -> !(script instanceof PermissionUpgradeScript)).collect(Collectors.toList());
        assertEquals(22, scripts.size());
        RUNNER.runScripts(scripts);
        // The XML of five entity types, joined in type order, is taken after the first run and
        // compared after the second.
        String entities = query("SELECT string_agg(xml, ' ' ORDER BY type) FROM entity WHERE type IN ('CafeSetup', 'Corporation', 'Product', 'Terminal', 'User')");
        RUNNER.runScripts(scripts);

        assertEquals(entities, query("SELECT string_agg(xml, ' ' ORDER BY type) FROM entity WHERE type IN ('CafeSetup', 'Corporation', 'Product', 'Terminal', 'User')"));
        // Each fragment is a setting a script adds to one of the saved entities.
        for (String part : new String[]{"<afterPaymentTack>PREVIOUS_PAGE</afterPaymentTack>", "<localTax5 null=\"true\"/>",
                "<kind>UNKNOWN</kind>", "<isKdsTerminal>false</isKdsTerminal><kdsUser null=\"true\"/>", "<ffdAgentType>COMMISSIONER</ffdAgentType>"}) {
            assertTrue(entities.contains(part), part);
        }
        // Only the part before "<created" is compared. position(...) - 1 ends the substring just
        // before that tag, so the later part of the XML does not affect the result.
        assertEquals("<r><cashReceiptAccount cls=\"Account\">" + cashInTheWay + "</cashReceiptAccount><revenueAccount null=\"true\"/>",
                query("SELECT substring(xml for position('<created' in xml) - 1) FROM entity WHERE type = 'ExternalApiPaymentType'"));
        // ItemSaleEvent gets 25 localTaxInfo columns.
        assertEquals(25L, (long) query("SELECT COUNT(*) FROM information_schema.columns WHERE table_name = 'itemsaleevent' AND column_name LIKE 'localtaxinfo%'"));
        // The street column is widened from 10 to 100.
        assertEquals(100, (int) query("SELECT character_maximum_length FROM information_schema.columns WHERE table_name = 'customer' AND column_name = 'counteragentinfo_fulladdress_street'"));
        // cardType is added and then deleted by a later script, so it is absent after both have
        // run.
        assertFalse(columnExists("DeliveryPaymentItem", "cardType"));
        assertTrue(columnExists("DeliveryPaymentItem", "chequeAdditionalInfo_retailAddress"));
    }

    private static Guid save(String type, String xml) throws Exception {
        Guid id = Guid.next();
        try (Connection connection = RestoDataSource.USER_CONNECTION.create()) {
            new QueryBuilder("INSERT INTO entity (id, type, revision, xml) VALUES (?, ?, 0, ?)", id, type, xml).executeUpdate(connection);
        }
        return id;
    }

    private static boolean columnExists(String table, String column) throws Exception {
        try (Connection connection = RestoDataSource.USER_CONNECTION.create()) {
            return DBUtil.columnExists(connection, table, column);
        }
    }

    private static void exec(String sql) throws Exception {
        try (Connection connection = RestoDataSource.USER_CONNECTION.create()) {
            DBUtil.execute(connection, sql);
        }
    }

    /**
     * T is inferred from the call site, so (long) or (int) there sets the expected type. A
     * mismatch throws ClassCastException at that call.
     */
    private static <T> T query(String sql) throws Exception {
        try (Connection connection = RestoDataSource.USER_CONNECTION.create()) {
            return new QueryBuilder(sql).uniqueResult(connection, null);
        }
    }
}
