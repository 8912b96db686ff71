/*
 * Checks the configured list of upgrade scripts and runs single scripts on one stored Role,
 * through a runner that also records each finished script in an UpgradeScripts table. Before each
 * test, the entity and UpgradeScripts tables are emptied and the Role is saved again with three
 * permissions. To run a script again as if it had never run, a test deletes the recorded rows. The
 * tests cover adding, renaming and dropping a permission, the case of a server that replicates
 * from another, and a failing script. A failing script must leave neither its changes nor its row.
 */
package resto.db.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import resto.RestoException;
import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.datasource.RestoDataSource;
import resto.db.hibernate.TestDatabase;
import resto.db.metadata.ClassesRegistry;
import resto.db.upgrade.script.v2_4.InvoicePaymentPermissionUpgrade;
import resto.db.upgrade.script.v7_1.DropRunDjPermissionsUpgrade;
import resto.db.upgrade.script.v8_7.RenameCanStornClosedOrdersWithoutWriteoffPermissionUpgrade;
import resto.db.upgrade.script.v9_2.AddTerminalKdsSettingUpgrade;

class UpgradeScriptsTest {
    /**
     * One id for the Role, shared by every test and reloaded by the failing script.
     */
    private static final Guid ROLE = Guid.next();

    /** Records each script as UpgradeManager's default step does. */
    private static final DefaultUpgradeScriptRunner RUNNER = new DefaultUpgradeScriptRunner("test") {
        // The row is written after super's step, on the script's own connection. When the script
        // fails, as in failingScriptLeavesNeitherItsRowNorItsChanges, the row disappears together
        // with the script's changes.
        @Override
        protected void afterScriptExecuted(UpgradeScript upgradeScript, UpgradeScriptContext context) {
            super.afterScriptExecuted(upgradeScript, context);
            DBUtil.prepareAndExecute(context.getConnection(), "insert into UpgradeScripts (executedscript, executiondate, buildnumber) values (?, ?, ?)",
                    upgradeScript.getId(), new Date(), "test");
        }
    };

    @BeforeAll
    static void createDatabase() throws Exception {
        TestDatabase.create();
        // executedscript is the primary key and holds up to 100 characters, the limit the id test
        // checks.
        exec("CREATE TABLE UpgradeScripts (executedscript varchar(100) primary key, executiondate timestamp, buildnumber varchar(100))");
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        TestDatabase.drop();
    }

    @BeforeEach
    void storeRole() throws Exception {
        exec("DELETE FROM entity");
        exec("DELETE FROM UpgradeScripts");
        // The Role's permissions are a sequence of k/v pairs in this order: CAN_ACCESS_FINANCES
        // DENY, CAN_STORN_CLOSED_ORDERS_WITHOUT_WRITEOFF DENY, CAN_RUN_DJ ALLOW.
        save(ROLE, "Role", "<r><code>MN0</code><permissions><k>CAN_ACCESS_FINANCES</k><v>DENY</v>"
                + "<k>CAN_STORN_CLOSED_ORDERS_WITHOUT_WRITEOFF</k><v>DENY</v><k>CAN_RUN_DJ</k><v>ALLOW</v></permissions></r>");
    }

    @Test
    void everyScriptIsConfiguredInVersionOrderWithUniqueIds() {
        UpgradeScriptsConfiguration configuration = new UpgradeScriptsConfiguration(new ClassesRegistry());
        // Checks the configured ids for duplicates before the list itself is checked.
        configuration.validateIdUniqueness();
        List<String> ids = configuration.getUpgradeScripts().stream().map(UpgradeScript::getId).collect(Collectors.toList());
        assertEquals(90, ids.size());
        // Every id has to fit the 100-character executedscript column.
        assertTrue(ids.stream().allMatch(id -> id.length() <= 100));
        assertEquals("PermissionEventLogUpgrade", ids.get(0));
        assertEquals("ModifyCustomerAddressColumnsLengthUpgrade", ids.get(89));
        // The card type column must be added before the script that deletes it runs.
        assertTrue(ids.indexOf("AddCardTypeDeliveryPaymentItemUpgrade") < ids.indexOf("DeleteCardTypeDeliveryPaymentItemUpgrade"));
        assertTrue(ids.contains("AddPermissionsToViewAndEditKitchenDisplayUpgrade2"));
    }

    @Test
    void pendingPermissionScriptAddsThePermissionOnce() throws Exception {
        RUNNER.runScripts(List.of(new InvoicePaymentPermissionUpgrade()));
        // The xpath reads the v right after the k of the new permission, which is DENY here.
        assertEquals("DENY", query("SELECT (xpath('/r/permissions/k[text()=\"CAN_ACCESS_INVOICE_PAYMENT\"]"
                + "/following-sibling::v[1]/text()', xml::xml))[1]::text FROM entity WHERE type = 'Role'"));
        assertEquals("InvoicePaymentPermissionUpgrade", query("SELECT executedscript FROM UpgradeScripts"));
        String xml = query("SELECT xml FROM entity");

        // Deleting the recorded row makes the runner treat the script as not yet executed. The
        // second run must leave the XML exactly as the first run left it.
        exec("DELETE FROM UpgradeScripts");
        RUNNER.runScripts(List.of(new InvoicePaymentPermissionUpgrade()));
        assertEquals(xml, query("SELECT xml FROM entity"));
    }

    @Test
    void replicatingRmsOnlyAsksForUserAndRoleAgain() throws Exception {
        // A ServerInstance with a chainNode makes this server a replicating one.
        save(Guid.next(), "ServerInstance", "<r><chainNode cls=\"ServerNode\">" + Guid.next() + "</chainNode></r>");
        String xml = query("SELECT xml FROM entity WHERE type = 'Role'");
        RUNNER.runScripts(List.of(new InvoicePaymentPermissionUpgrade()));
        // The Role's XML is left unchanged.
        assertEquals(xml, query("SELECT xml FROM entity WHERE type = 'Role'"));
        // Instead, forced replication is requested for Role and User, each with dependency false.
        assertEquals("Role false, User false", query("SELECT string_agg(className || ' ' || dependency, ', ' ORDER BY className) FROM ForcedReplication"));
    }

    @Test
    void failingScriptLeavesNeitherItsRowNorItsChanges() throws Exception {
        String xml = query("SELECT xml FROM entity");
        // Deletes the Role's permissions, saves the change, then fails. The runner is expected to
        // wrap the failure in RestoException and undo the update.
        UpgradeScript failing = new UpgradeScript() {
            @Override
            public void runUpgradeScript() {
                XMLEntity role = getXmlDao().tryLoad(ROLE);
                role.deleteProperty("permissions");
                getXmlDao().update(role);
                throw new IllegalStateException("broken");
            }
        };
        assertThrows(RestoException.class, () -> RUNNER.runScripts(List.of(failing)));
        assertEquals(xml, query("SELECT xml FROM entity"));
        // No row is recorded for a script that failed.
        assertEquals(0L, (long) query("SELECT COUNT(*) FROM UpgradeScripts"));
    }

    @Test
    void renameScriptMovesTheState() throws Exception {
        RUNNER.runScripts(List.of(new RenameCanStornClosedOrdersWithoutWriteoffPermissionUpgrade()));
        // The old entry is removed and the new key is appended after CAN_RUN_DJ, with the old
        // state DENY.
        assertTrue(query("SELECT xml FROM entity").toString().contains(
                "<k>CAN_RUN_DJ</k><v>ALLOW</v><k>CAN_STORN_CLOSED_ORDERS_WITH_WRITEOFF</k><v>DENY</v></permissions>"));
    }

    @Test
    void removeScriptDropsThePermission() throws Exception {
        RUNNER.runScripts(List.of(new DropRunDjPermissionsUpgrade()));
        // Only the CAN_RUN_DJ pair is removed, and the other two keep their order.
        assertEquals("<r><code>MN0</code><permissions><k>CAN_ACCESS_FINANCES</k><v>DENY</v>"
                + "<k>CAN_STORN_CLOSED_ORDERS_WITHOUT_WRITEOFF</k><v>DENY</v></permissions></r>", query("SELECT xml FROM entity"));
    }

    /** Run again (its row was not recorded), the script finds its null kdsUser and must not fail. */
    @Test
    void terminalKdsScriptRunsAgain() throws Exception {
        // The Terminal has no KDS settings before the first run.
        save(Guid.next(), "Terminal", "<r><name>T1</name></r>");
        RUNNER.runScripts(List.of(new AddTerminalKdsSettingUpgrade()));
        // The row is deleted so that the second run meets the settings the first run wrote.
        exec("DELETE FROM UpgradeScripts");
        RUNNER.runScripts(List.of(new AddTerminalKdsSettingUpgrade()));
        assertEquals("<r><name>T1</name><isKdsTerminal>false</isKdsTerminal><kdsUser null=\"true\"/></r>",
                query("SELECT xml FROM entity WHERE type = 'Terminal'"));
    }

    private static void save(Guid id, String type, String xml) throws Exception {
        try (Connection connection = RestoDataSource.USER_CONNECTION.create()) {
            new QueryBuilder("INSERT INTO entity (id, type, revision, xml) VALUES (?, ?, 0, ?)", id, type, xml).executeUpdate(connection);
        }
    }

    private static void exec(String sql) throws Exception {
        try (Connection connection = RestoDataSource.USER_CONNECTION.create()) {
            DBUtil.execute(connection, sql);
        }
    }

    /**
     * T follows the caller's target type. For example, (long) on COUNT(*) expects the count to
     * come back as a Long.
     */
    private static <T> T query(String sql) throws Exception {
        try (Connection connection = RestoDataSource.USER_CONNECTION.create()) {
            return new QueryBuilder(sql).uniqueResult(connection, null);
        }
    }
}
