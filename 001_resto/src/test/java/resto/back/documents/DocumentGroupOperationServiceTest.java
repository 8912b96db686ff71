/*
 * Runs store documents through DocumentGroupOperationService and DocumentService in the chain
 * edition and checks balances, postings, status errors and numbering. Setup starts
 * StoreTestSupport, switches the edition to "chain", then creates one department and two stores,
 * S1 and S2, that belong to it; teardown restores "rms" before stopping. Each test makes fresh
 * products, so their balances start at zero. Balances are TransactionsDao totals as of now, and
 * documents are dated hours back so they fall before that moment.
 */
package resto.back.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.store.StoreTestSupport.em;
import static resto.back.store.StoreTestSupport.entity;
import static resto.back.store.StoreTestSupport.saved;
import static resto.back.store.StoreTestSupport.tx;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.DisplayableException;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.store.DisassembleDocument;
import resto.back.store.DisassembleDocumentItem;
import resto.back.store.IncomingInventory;
import resto.back.store.IncomingInventoryItem;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.InternalTransfer;
import resto.back.store.Product;
import resto.back.store.SalesDocument;
import resto.back.store.SalesDocumentItem;
import resto.back.store.Store;
import resto.back.store.StoreTestSupport;
import resto.back.store.WriteoffDocument;
import resto.chain.corporation.Department;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.front.CafeSetup;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;

/** Processing store documents through the group operations and the document service (chain edition). */
class DocumentGroupOperationServiceTest {
    private static Store s1;
    private static Store s2;

    @BeforeAll
    static void start() throws Exception {
        StoreTestSupport.start();
        // The edition is switched before any entity is saved, so the department and stores below
        // are created under the chain edition.
        StoreTestSupport.edition = "chain";
        Department d1 = tx(() -> saved(entity(Department.class, "D1", "")));
        // Both stores share this XML body: the inventory-assets type and a reference to department
        // D1 by id.
        String store = "<type>INVENTORY_ASSETS</type><description/><department cls=\"Department\">" + d1.getId() + "</department>";
        s1 = tx(() -> saved(entity(Store.class, "S1", store)));
        s2 = tx(() -> saved(entity(Store.class, "S2", store)));
    }

    @AfterAll
    static void stop() throws Exception {
        StoreTestSupport.edition = "rms";
        StoreTestSupport.stop();
    }

    @Test
    void groupOperationsPostEachDocumentAndRefuseWrongStatuses() {
        Product milk = product("Milk");
        tx(() -> {
            // Saved straight as PROCESSED, so S1 holds 10 milk before the transfer exists.
            IncomingInvoice invoice = new IncomingInvoice(ago(2), em.getAll(User.class).iterator().next(), "R1");
            invoice.addItem(new IncomingInvoiceItem(invoice, 1, milk, s1, BigDecimal.ONE, BigDecimal.TEN, null, null, null));
            return DocumentService.saveDocumentWithStatus(invoice, DocumentStatus.PROCESSED);
        });
        InternalTransfer transfer = tx(() -> {
            InternalTransfer t = new InternalTransfer(ago(1), "T1", s1, s2);
            t.addItem(milk, new BigDecimal(7));
            // The saved transfer itself is returned so its id can be used; only a null result from
            // the save is turned into null.
            return DocumentService.saveDocumentWithStatus(t, DocumentStatus.NEW) == null ? null : t;
        });
        // Group operations take document ids mapped to their types and answer with a result per
        // id.
        Map<Guid, DocumentType> ids = Map.of(transfer.getId(), DocumentType.INTERNAL_TRANSFER);
        // Processing moves 7 of the 10 from S1 to S2: 10 − 7 = 3 left in S1 and 7 in S2.
        assertTrue(DocumentGroupOperationService.processDocuments(ids).get(transfer.getId()).isValid());
        assertBalances(milk, "3", "7");

        // Undoing restores 10 in S1 and 0 in S2.
        assertTrue(DocumentGroupOperationService.undoProcessDocuments(ids).get(transfer.getId()).isValid());
        assertBalances(milk, "10", "0");
        // A second undo does not throw; the result for the id carries the localized "must have
        // state processed" message.
        assertEquals(LocalizationUtil.getMessage(RestoServerErrors.Document_must_have_state_processed),
                DocumentGroupOperationService.undoProcessDocuments(ids).get(transfer.getId()).getErrorMessage());
        // The transfer is no longer processed, so deleting it succeeds; a second delete reports
        // the "already deleted" message instead of throwing.
        assertTrue(DocumentGroupOperationService.deleteIncomingDocuments(ids).get(transfer.getId()).isValid());
        assertEquals(LocalizationUtil.getMessage(RestoServerErrors.Document_is_already_deleted),
                DocumentGroupOperationService.deleteIncomingDocuments(ids).get(transfer.getId()).getErrorMessage());
    }

    @Test
    void anInventoryBringsTheBalancesToTheCountedAmountsUntilUndone() {
        Product tea = product("Green tea");
        Product cake = product("Cheesecake");
        Product milk = product("Oat milk");
        // The invoice brings 10 tea and 4 cake into S1; no milk is received, so milk starts at 0.
        tx(() -> {
            IncomingInvoice invoice = new IncomingInvoice(ago(2), em.getAll(User.class).iterator().next(), "R2");
            invoice.addItem(new IncomingInvoiceItem(invoice, 1, tea, s1, BigDecimal.TEN, BigDecimal.TEN, null, null, null));
            invoice.addItem(new IncomingInvoiceItem(invoice, 2, cake, s1, BigDecimal.TEN, new BigDecimal(4), null, null, null));
            return DocumentService.saveDocumentWithStatus(invoice, DocumentStatus.PROCESSED);
        });
        // The counted amounts are 12, 1 and 5, so processing moves the balances by +2 tea, −3 cake
        // and +5 milk.
        IncomingInventory inventory = new IncomingInventory("I1", ago(1), s1, null, null);
        inventory.addItem(new IncomingInventoryItem(inventory, 1, tea, new BigDecimal(12)));
        inventory.addItem(new IncomingInventoryItem(inventory, 2, cake, BigDecimal.ONE));
        inventory.addItem(new IncomingInventoryItem(inventory, 3, milk, new BigDecimal(5)));
        tx(() -> DocumentService.saveDocumentWithStatus(inventory, DocumentStatus.NEW));
        Map<Guid, DocumentType> ids = Map.of(inventory.getId(), DocumentType.INCOMING_INVENTORY);

        assertTrue(DocumentGroupOperationService.processDocuments(ids).get(inventory.getId()).isValid());
        assertEquals(List.of(12, 1, 5), balances(tea, cake, milk));
        // Undoing the inventory restores 10, 4 and 0.
        assertTrue(DocumentGroupOperationService.undoProcessDocuments(ids).get(inventory.getId()).isValid());
        assertEquals(List.of(10, 4, 0), balances(tea, cake, milk));
    }

    @Test
    void undoingAWriteoffRemovesItsTransactions() {
        // A write-off from S1 against the cost of goods sold account, with two items.
        WriteoffDocument writeoff = new WriteoffDocument("W1", ago(1), s1, em.getSingleton(CafeSetup.class).getAccounts().getCostOfGoodsSold());
        writeoff.addItem(product("Scones"), null, BigDecimal.ONE, BigDecimal.ONE);
        writeoff.addItem(product("Jam"), null, BigDecimal.ONE, BigDecimal.ONE);
        tx(() -> DocumentService.saveDocumentWithStatus(writeoff, DocumentStatus.NEW));
        Map<Guid, DocumentType> ids = Map.of(writeoff.getId(), DocumentType.WRITEOFF_DOCUMENT);
        // Counts the transactions stored for the write-off, each time in a fresh transaction.
        Supplier<Integer> rows = () -> tx(() -> RestoServiceLocator.get(TransactionsDao.class).getByDocumentId(writeoff.getId()).size());
        DocumentGroupOperationService.processDocuments(ids);
        int processed = rows.get();
        DocumentGroupOperationService.undoProcessDocuments(ids);
        int undone = rows.get();
        DocumentGroupOperationService.processDocuments(ids);
        // Processing posts 2 transactions (one per item), undoing removes all of them, and
        // processing again gives 2 again rather than 4.
        assertEquals(List.of(2, 0, 2), List.of(processed, undone, rows.get()));
    }

    @Test
    void disassemblySplitsTheAmountByPercentsThatMakeAHundred() {
        Product milk = product("Whole milk");
        Product cream = product("Cream");
        // Disassembles 10 milk taken from S1 into parts received in S2.
        DisassembleDocument doc = new DisassembleDocument("D1", ago(1), s1, s2, milk, BigDecimal.TEN);
        // Percents of 50 and 40 add up to 90, so the processed save throws, and the message is
        // formatted with "100%" as the required total and "90%" as the actual one.
        doc.addItem(new DisassembleDocumentItem(doc, 1, cream, new BigDecimal(4), new BigDecimal(50)));
        doc.addItem(new DisassembleDocumentItem(doc, 2, product("Butter"), BigDecimal.ONE, new BigDecimal(40)));
        assertEquals(String.format(LocalizationUtil.getMessage(RestoServerErrors.AmountOfInterestCostsShouldBe), "100%", "90%"),
                assertThrows(DisplayableException.class, () -> tx(() -> DocumentService.saveDocumentWithStatus(doc, DocumentStatus.PROCESSED))).getMessage());

        // A third item of 10 percent brings the total to 100, so the same save now succeeds.
        doc.addItem(new DisassembleDocumentItem(doc, 3, product("Whey"), BigDecimal.ONE, BigDecimal.TEN));
        tx(() -> DocumentService.saveDocumentWithStatus(doc, DocumentStatus.PROCESSED));
        // S1 never received milk, so taking 10 leaves −10; cream arrives in S2 with amount 4.
        assertEquals(0, new BigDecimal(-10).compareTo(balance(s1, milk)));
        assertEquals(0, new BigDecimal(4).compareTo(balance(s2, cream)));
    }

    @Test
    void aSalePostsTheRevenueAfterDiscountTheDiscountAndTheWriteoff() {
        Product soup = product("Soup");
        // The sale is paid to the cash assets account.
        SalesDocument sale = new SalesDocument(ago(1), "S1", null, null, em.getSingleton(CafeSetup.class).getAccounts().getCashAssets());
        // The item carries 120 and 20; the expected postings show revenue of 120 − 20 = 100 and a
        // discount of 20.
        sale.addItem(new SalesDocumentItem(sale, 1, soup, null, BigDecimal.ONE, s1, new BigDecimal(120), BigDecimal.ONE,
                new BigDecimal(120), new BigDecimal(20), null, null, null));
        tx(() -> DocumentService.saveDocumentWithStatus(sale, DocumentStatus.PROCESSED));
        // Transactions of the same type are summed; intValueExact throws if a sum has a fractional
        // part.
        Map<TransactionType, Integer> sums = tx(() -> RestoServiceLocator.get(TransactionsDao.class).getByDocumentId(sale.getId()).stream()
                .collect(Collectors.toMap(AccountingTransaction::getType, t -> t.getSum().intValueExact(), Integer::sum)));
        // The session write-off is posted with a sum of 0.
        assertEquals(Map.of(TransactionType.SALES_REVENUE, 100, TransactionType.DISCOUNT, 20, TransactionType.SESSION_WRITEOFF, 0), sums);
        // No soup was ever received, so selling one leaves S1 at −1.
        assertEquals(0, BigDecimal.ONE.negate().compareTo(balance(s1, soup)));
    }

    @Test
    void numbersFollowTheCounterWhichSavedNumbersMoveOnly() {
        DocumentNumberManager numbers = RestoServiceLocator.get(DocumentNumberManager.class);
        InternalTransfer first = new InternalTransfer(new Date(), "", s2, s1);
        // Each generateNew call advances the counter without anything being saved: 0001, then
        // 0002.
        assertEquals(List.of("0001", "0002"), tx(() -> List.of(numbers.generateNew(first), numbers.generateNew(first))));
        // Saving number 0007 moves the counter past it, and saving the lower 0003 does not move it
        // back, so the next number is 0008.
        tx(() -> new InternalTransfer(new Date(), "0007", s2, s1).saveWithStatus(DocumentStatus.NEW));
        tx(() -> new InternalTransfer(new Date(), "0003", s2, s1).saveWithStatus(DocumentStatus.NEW));
        assertEquals("0008", tx(() -> numbers.generateNew(first)));
    }

    private static void assertBalances(Product milk, String inS1, String inS2) {
        // compareTo is used so the scale of a value (3 vs 3.000) does not matter, and both stores
        // are checked in one assertion.
        assertEquals(List.of(0, 0), List.of(new BigDecimal(inS1).compareTo(balance(s1, milk)), new BigDecimal(inS2).compareTo(balance(s2, milk))));
    }

    private static BigDecimal balance(Store store, Product product) {
        // The total is taken as of now, so every document dated in the past counts.
        return RestoServiceLocator.get(TransactionsDao.class).getTotalAmount(new Date(), store, product);
    }

    private static List<Integer> balances(Product... products) {
        // Balances in S1 only; intValueExact throws if a balance has a fractional part.
        return Stream.of(products).map(p -> balance(s1, p).intValueExact()).collect(Collectors.toList());
    }

    private static Date ago(int hours) {
        // The multiplier is a long literal, so the product is computed in long: 2 hours gives
        // 7,200,000 ms.
        return new Date(System.currentTimeMillis() - hours * 3_600_000L);
    }

    private static Product product(String name) {
        // Each product is a GOODS item saved in its own transaction.
        return tx(() -> saved(entity(Product.class, name, "<type>GOODS</type>")));
    }
}
