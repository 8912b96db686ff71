/*
 * Runs the production-order cleaner in memory mode on the shared store database and checks which
 * zero-amount lines it removes. Two orders for the same product are saved, one 40 days old and one
 * 2 days old, each with a zero line and a five line. The entity manager's period is then set so
 * its second source returns the time 30 days ago. The cleaner works in the background, so the test
 * polls its log before reading the remaining lines with plain SQL.
 */
package resto.chain.production;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static resto.back.store.StoreTestSupport.em;
import static resto.back.store.StoreTestSupport.entity;
import static resto.back.store.StoreTestSupport.saved;
import static resto.back.store.StoreTestSupport.tx;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.back.documents.DocumentStatus;
import resto.back.store.Product;
import resto.back.store.StoreTestSupport;
import resto.core.RestoServiceLocator;
import resto.core.ThreadInterrupter;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.XMLConverter;
import resto.db.hibernate.HibernateSession;
import resto.utils.DateUtils;

/** The cleaner that the page drives (the page itself refuses without a licence). */
class ProductionOrderDocumentJspCleanerTest {
    @BeforeAll
    static void start() throws Exception {
        StoreTestSupport.start();
        RestoServiceLocator.register(EntitiesDatabaseSynchronizer.class, new EntitiesDatabaseSynchronizer());
    }

    @AfterAll
    static void stop() throws Exception {
        StoreTestSupport.stop();
    }

    @Test
    void inMemoryTheZeroLinesGoFromTheClientPeriodStartOn() throws Exception {
        // A goods product saved in its own transaction.
        Product milk = tx(() -> saved(entity(Product.class, "Milk", "<type>GOODS</type>")));
        order("old", 40, milk);
        order("new", 2, milk);
        // The expected rows show zero lines removed only from the order dated after the time 30
        // days ago.
        em.setPeriodSources(() -> DateUtils.MIN_DATE, () -> Date.from(Instant.now().minus(30, ChronoUnit.DAYS)));
        ProductionOrderDocumentJspCleaner cleaner = new ProductionOrderDocumentJspCleaner(new ThreadInterrupter());
        cleaner.run(ClearDateRangeType.IN_MEMORY);
        // Polls at most 200 times 50 ms, about 10 seconds; the assertion runs either way, with the
        // log as its message.
        for (int i = 0; i < 200 && !cleaner.getLog().contains("ProductionOrderItems completed"); i++) {
            Thread.sleep(50);
        }
        // Sorted by number then amount: the new order keeps only its 5 line, the old one both
        // lines.
        assertEquals(List.of("new 5", "old 0", "old 5"), HibernateSession.exec(() -> {
            List<String> lines = new ArrayList<>();
            new QueryBuilder("SELECT d.documentNumber, i.amount FROM ProductionOrderItem i JOIN ProductionOrderDocument d"
                    + " ON d.id = i.document_id ORDER BY 1, 2").executeQuery(HibernateSession.getJDBCConnection(), rs -> {
                while (rs.next()) {
                    // stripTrailingZeros and toPlainString make a stored 5.000 read "5" and zero
                    // read "0".
                    lines.add(rs.getString(1) + " " + rs.getBigDecimal(2).stripTrailingZeros().toPlainString());
                }
            });
            return lines;
        }), cleaner.getLog());
    }

    /** An order of that number and age, ordering nothing on one line and five on another. */
    private static void order(String number, int daysAgo, Product product) {
        // dateIncoming takes the ISO text of Instant.toString.
        ProductionOrderDocument order = XMLConverter.INSTANCE.fromXmlString(ProductionOrderDocument.class, "<r><id>" + Guid.next()
                + "</id><documentNumber>" + number + "</documentNumber><dateIncoming>" + Instant.now().minus(daysAgo, ChronoUnit.DAYS)
                + "</dateIncoming></r>");
        order.addItem(new ProductionOrderItem(order, 1, product, BigDecimal.ZERO, null, null, null, 1, null, null, null, null));
        order.addItem(new ProductionOrderItem(order, 2, product, new BigDecimal(5), null, null, null, 1, null, null, null, null));
        tx(() -> order.saveWithStatus(DocumentStatus.NEW));
    }
}
