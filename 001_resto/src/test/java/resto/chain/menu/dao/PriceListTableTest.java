/*
 * Drives PriceListTable directly on its own test database holding one department and one product,
 * with every day in January 2030. Rows come from menu-change documents with a start and an end
 * day, and priceOn looks up that department and product on a given day. The single test inserts,
 * replaces, deletes and moves rows and checks which price is in effect on which day.
 */
package resto.chain.menu.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.RestoException;
import resto.back.documents.CachedSwitchable;
import resto.back.store.Product;
import resto.chain.corporation.Department;
import resto.chain.menu.PriceListItem;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.core.RestoServiceLocator;
import resto.db.DbEntityManager;
import resto.db.Guid;
import resto.db.TestDbEntityManager;
import resto.db.XMLConverter;
import resto.db.hibernate.TestDatabase;
import resto.utils.DateUtils;

/** The price list keeps one row per product and department at a time. */
class PriceListTableTest {
    private static DbEntityManager em;
    private static Department department;
    private static Product product;
    /**
     * Built here rather than taken from the service locator; only the DAO it uses is registered.
     */
    private static final PriceListTable TABLE = new PriceListTable();

    @BeforeAll
    static void start() throws Exception {
        TestDatabase.create();
        em = TestDbEntityManager.start();
        RestoServiceLocator.register(PriceListItemDao.class, new PriceListItemDao());
        department = XMLConverter.INSTANCE.fromXmlString(Department.class, "<r><id>" + Guid.next() + "</id></r>");
        product = XMLConverter.INSTANCE.fromXmlString(Product.class, "<r><id>" + Guid.next() + "</id></r>");
        em.runTransacted(() -> {
            department.save();
            product.save();
        });
    }

    @AfterAll
    static void drop() throws Exception {
        TestDatabase.drop();
    }

    private static Date day(int day) {
        // A fixed year keeps days absolute: day(5) is 5 January 2030.
        return DateUtils.toDate(java.time.LocalDate.of(2030, 1, day));
    }

    private static PriceListItem row(int fromDay, int toDay, int price) {
        TreeMenuChangeDocument document = new TreeMenuChangeDocument(String.valueOf(price), day(fromDay));
        document.setDateTo(day(toDay));
        // The start day goes on both the document and the row, the end day only on the document.
        return new PriceListItem(document, day(fromDay), department, product, null, BigDecimal.valueOf(price), true,
                Map.of(), Map.of(), CachedSwitchable.disabled(null), false, false);
    }

    private static Integer priceOn(int day) {
        // Every row uses the same department and product, so any row gives the key; row(1, 2, 0)
        // is built only for it.
        PriceListItem item = TABLE.getAllByDate(day(day)).get(row(1, 2, 0).getKey());
        return item == null ? null : item.getPrice().intValue();
    }

    @Test
    void laterRowsCutEarlierOnesWhichGrowBackWhenTheyGo() {
        PriceListItem later = row(5, 9, 120);
        em.runTransacted(() -> TABLE.insertItem(row(1, 30, 100), true));
        em.runTransacted(() -> TABLE.insertItem(later, true));
        // Worked case: a row for days 1 to 30 at 100, then one for 5 to 9 at 120: day 4 gives 100,
        // day 8 gives 120 and day 12 nothing, so the later row cuts the earlier one off at its
        // start.
        assertEquals(100, priceOn(4));
        assertEquals(120, priceOn(8));
        assertNull(priceOn(12));

        // A second row over the same days fails with false and replaces the first with true,
        // giving 130 on day 8.
        assertThrows(RestoException.class, () -> em.runTransacted(() -> TABLE.insertItem(row(5, 9, 130), false)));
        em.runTransacted(() -> TABLE.insertItem(row(5, 9, 130), true));
        assertEquals(130, priceOn(8));

        em.runTransacted(() -> TABLE.deleteItem(TABLE.getAllByDate(day(8)).values().iterator().next().getId(), true));
        // Deleting the row in effect on day 8 lets the earlier row grow back up to its own end:
        // day 12 gives 100, and day 30 is already outside it.
        assertEquals(100, priceOn(12));
        assertNull(priceOn(30));

        // A row moved later: the one before it grows back over the period it leaves.
        PriceListItem moved = row(5, 9, 140);
        em.runTransacted(() -> TABLE.insertItem(moved, true));
        PriceListItem update = row(12, 20, 150);
        // Taking the moved row's id makes insertOrUpdateItem move it to days 12 to 20: day 8 falls
        // back to 100 and day 15 gives 150.
        update.setId(moved.getId());
        em.runTransacted(() -> TABLE.insertOrUpdateItem(update, true));
        assertEquals(100, priceOn(8));
        assertEquals(150, priceOn(15));
    }
}
