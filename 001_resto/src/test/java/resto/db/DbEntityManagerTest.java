/*
 * Tests the database-backed entity manager on a database made once for the class. One test commits
 * creations, edits and deletions, then starts a second manager that loads everything back. The
 * other throws inside a transaction and checks that entity fields, an indexed view, the manager's
 * membership and the stored rows are as before. Each TestDbEntityManager.start() builds a new
 * manager from the database, so it sees only committed data. Both tests share the database and
 * look rows up by fresh Guids.
 */
package resto.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.google.common.collect.Ordering;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.back.accounting.Account;
import resto.back.accounting.AccountType;
import resto.chain.corporation.Corporation;
import resto.config.Table;
import resto.front.currency.Currency;
import resto.front.payment.ExternalApiPaymentType;
import resto.front.payment.PaymentGroup;
import resto.db.hibernate.TestDatabase;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;

class DbEntityManagerTest {
    @BeforeAll
    static void createDatabase() throws Exception {
        TestDatabase.create();
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        TestDatabase.drop();
    }

    @Test
    void committedChangesAreWhatTheNextStartLoads() {
        DbEntityManager em = TestDbEntityManager.start();
        // Tables made one after another get consecutive local ids, e.g. 5 then 6, as the assertion
        // below checks.
        Table[] tables = em.callTransacted(() -> new Table[]{new Table(Guid.next(), "A", 1), new Table(Guid.next(), "B", 2)});
        CachedRow row = new CachedRow("r");
        em.runTransacted(row::save);
        // A member of a family (@RootCachedEntity(inheritance = true)) is stored under its own class name.
        Corporation corporation = em.callTransacted(() -> new Corporation(Guid.next(), "Chain", new Currency()));
        Account[] accounts = em.callTransacted(() -> new Account[]{new Account(Guid.next(), AccountType.CASH, "A"), new Account(Guid.next(), AccountType.CASH, "B")});
        // The payment type first refers to accounts[0]; the next transaction switches it to
        // accounts[1], so the reload tests a changed reference rather than only a stored one.
        ExternalApiPaymentType api = em.callTransacted(() -> new ExternalApiPaymentType(Guid.next(), "Api", null, PaymentGroup.NON_CASH, accounts[0], null));
        em.runTransacted(() -> {
            api.setCashReceiptAccount(accounts[1]);
            tables[0].setNum(10);
            // setDeleted only flags the table: the reloaded manager still finds it and reads
            // isDeleted as true.
            tables[1].setDeleted(true);
            row.setName("s");
        });
        assertEquals(tables[0].getLocalId() + 1, tables[1].getLocalId());

        // A new manager loads from the database, so every value checked below must have been
        // committed, not just held in em.
        DbEntityManager reloaded = TestDbEntityManager.start();
        Table table = reloaded.getStrict(Table.class, tables[0].getId());
        assertEquals(10, table.getNum());
        assertEquals("A", table.getName());
        assertEquals(tables[0].getRevision(), table.getRevision());
        assertTrue(reloaded.getStrict(Table.class, tables[1].getId()).isDeleted());
        assertEquals("s", reloaded.getStrict(CachedRow.class, row.getId()).getName());
        assertEquals("Chain", reloaded.getStrict(Corporation.class, corporation.getId()).getName());
        assertEquals(accounts[1].getId(), reloaded.getStrict(ExternalApiPaymentType.class, api.getId()).getCashReceiptAccount().getId());

        // deleteAll removes the rows; a get through the root class CachedEntity also returns null,
        // so the table is gone under every class.
        reloaded.runTransacted(() -> reloaded.deleteAll(List.of(reloaded.getStrict(CachedRow.class, row.getId()), table)));
        assertNull(TestDbEntityManager.start().get(CachedEntity.class, table.getId()));
        assertNull(TestDbEntityManager.start().get(CachedRow.class, row.getId()));
    }

    @Test
    void failedTransactionLeavesCacheIndexesAndDatabaseAsTheyWere() {
        DbEntityManager em = TestDbEntityManager.start();
        Table table = em.callTransacted(() -> new Table(Guid.next(), "T", 7));
        Table gone = em.callTransacted(() -> new Table(Guid.next(), "G", 8));
        // Keyed by getNum, with a filter that admits every table; once added to em, its entries
        // must follow the rollback as well.
        DefaultIndexedView<Table, Integer, String, Guid> byNum = new DefaultIndexedView<>("byNum", Table::getNum,
                IndexHashingStrategy.EQUALITY, t -> true, Entity::getId, Ordering.natural(), Table::getName, Ordering.natural());
        em.addIndexedView(Table.class, byNum);
        // Kept to show that the failed update() leaves the revision unchanged.
        int revision = table.getRevision();
        // An array so the lambda can hand out the table it creates; its id is then looked up in
        // both managers.
        Table[] added = new Table[1];

        assertThrows(IllegalStateException.class, () -> em.runTransacted(() -> {
            table.setNum(99);
            // Changed without updating(): restored from the database.
            table.setPlacesNum(3);
            table.update();
            em.deleteAll(List.of(gone));
            added[0] = new Table(Guid.next(), "N", 9);
            throw new IllegalStateException();
        }));

        assertEquals(7, table.getNum());
        assertEquals(0, table.getPlacesNum());
        assertEquals(revision, table.getRevision());
        // assertSame: the deletion is undone on the cached object itself rather than by loading a
        // new copy.
        assertSame(gone, em.get(Table.class, gone.getId()));
        assertFalse(em.contains(added[0]));
        // The index again holds table under 7 and nothing under 99, the value set inside the
        // failed transaction.
        assertEquals(List.of(table), byNum.getAll(7));
        assertTrue(byNum.getAll(99).isEmpty());
        DbEntityManager reloaded = TestDbEntityManager.start();
        assertEquals(7, reloaded.getStrict(Table.class, table.getId()).getNum());
        assertNull(reloaded.get(Table.class, added[0].getId()));
    }
}
