/*
 * Tests menu templates and the menu-change documents they create, on the shared store database.
 * Start adds the message accessor, the async manager and the price-list DAO and table to the
 * StoreTestSupport services. The helpers build templates from XML, save processed price documents
 * dated in days from today, and read the effective price through PriceListTable. Each test makes
 * its own product, so prices from one test do not show in another although they share one
 * database.
 */
package resto.chain.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.store.Product;
import resto.back.store.StoreTestSupport;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.dao.PriceListItemDao;
import resto.chain.menu.dao.PriceListTable;
import resto.core.RestoServiceLocator;
import resto.db.AsyncEntityManager;
import resto.db.ByValue;
import resto.db.DbEntityManager;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.localization.LocaleAccessor;
import resto.localization.RestoMessageSourceAccessor;
import resto.utils.DateUtils;

class MenuServiceTest {
    /**
     * A copy of StoreTestSupport.em, usable only after start has run.
     */
    private static DbEntityManager em;

    @BeforeAll
    static void start() throws Exception {
        StoreTestSupport.start();
        em = StoreTestSupport.em;
        RestoServiceLocator.register(RestoMessageSourceAccessor.class, new RestoMessageSourceAccessor(LocaleAccessor.DEFAULT_LOCALE_ACCESSOR));
        // The same manager serves as the async manager too.
        RestoServiceLocator.register(AsyncEntityManager.class, em);
        RestoServiceLocator.register(PriceListItemDao.class, new PriceListItemDao());
        RestoServiceLocator.register(PriceListTable.class, new PriceListTable());
    }

    @AfterAll
    static void drop() throws Exception {
        StoreTestSupport.stop();
    }

    /** A template as a client sends it: one price row per product. */
    private static ByValue<MenuTemplate> template(Guid id, Product... products) {
        // Each product adds one <i> row priced 150 for the base category; passing a product twice
        // gives two rows for it, which the duplicate check rejects.
        StringBuilder rows = new StringBuilder();
        for (Product product : products) {
            rows.append("<i><product cls=\"Product\">").append(product.getId()).append("</product><priceForBaseCategory>150</priceForBaseCategory></i>");
        }
        return ByValue.wrap(XMLConverter.INSTANCE.fromXmlString(MenuTemplate.class,
                "<r><id>" + id + "</id><priceTable>" + rows + "</priceTable></r>"));
    }

    @Test
    void templatesAreSavedListedAndDeletedButNeverListAProductTwice() {
        Product product = product();
        Guid id = Guid.next();
        MenuService.saveOrUpdateMenuTemplate(template(id, product));
        // A second save with the same id updates the template instead of adding rows, so its table
        // still has one row.
        MenuService.saveOrUpdateMenuTemplate(template(id, product));
        MenuTemplate saved = MenuService.getMenuTemplate(id);
        assertEquals(1, saved.getPriceTable().size());
        // A window from a minute ago to now holds the fresh template, while one at the epoch holds
        // nothing.
        assertTrue(MenuService.getMenuTemplates(new Date(System.currentTimeMillis() - 60_000), new Date()).contains(saved));
        assertTrue(MenuService.getMenuTemplates(new Date(0), new Date(1)).isEmpty());

        DisplayableException duplicate = assertThrows(DisplayableException.class,
                () -> MenuService.saveOrUpdateMenuTemplate(template(id, product, product)));
        assertTrue(duplicate.getMessage().startsWith("The menu template lists these products and sizes more than once"), duplicate.getMessage());
        // After the rejected save the same cached object is returned with its single row, so a
        // failed save changes nothing.
        assertSame(saved, MenuService.getMenuTemplate(id));
        assertEquals(1, saved.getPriceTable().size());

        MenuService.setMenuTemplateDeleted(id, true);
        assertTrue(saved.isDeleted());
        // An unknown id throws instead of returning null.
        assertThrows(RestoException.class, () -> MenuService.getMenuTemplate(Guid.next()));
    }

    /** A processed document from the day on (days from today), pricing the product. */
    private static TreeMenuChangeDocument processed(int fromDay, Product product, int price) {
        // The number is "M" plus the price, e.g. "M55", and the document starts on that day.
        TreeMenuChangeDocument document = new TreeMenuChangeDocument("M" + price, day(fromDay));
        // The price applies to every department in the database.
        document.addItem(new HashSet<>(em.getAll(DepartmentEntity.class)), product, BigDecimal.valueOf(price), null, true);
        // Saved as processed so its price is in effect from its start day.
        em.runTransacted(() -> DocumentService.saveDocumentWithStatus(document, DocumentStatus.PROCESSED));
        return document;
    }

    private static Date day(int days) {
        return DateUtils.toDate(LocalDate.now().plusDays(days));
    }

    private static int priceOn(int day, Product product) {
        // Reads the first entry of the result, so it assumes every department has the same price
        // for the product.
        return PriceListTable.getInstance().getPriceListItemsBy(day(day), em.getAll(DepartmentEntity.class), Set.of(product), true)
                .values().iterator().next().getPrice().intValue();
    }

    @Test
    void aTemplateLeavesADocumentInEffectBeforeItsStartAndCutsItsPrice() {
        Product cake = product();
        TreeMenuChangeDocument earlier = processed(2, cake, 55);
        applyTemplateFrom(5, cake);
        // Worked case: a document from day 2 at 55, then a template from day 5 at 150: day 3 still
        // gives 55 and day 5 gives 150, and the earlier document stays processed.
        assertEquals(List.of(55, 150), List.of(priceOn(3, cake), priceOn(5, cake)));
        assertEquals(DocumentStatus.PROCESSED, em.get(TreeMenuChangeDocument.class, earlier.getId()).getStatus());
    }

    @Test
    void aDocumentATemplateConsumesIsDeletedWithTheCommentSaid() {
        Product tea = product();
        TreeMenuChangeDocument covered = processed(7, tea, 60);
        // The document starts on day 7, after the template's start on day 6, so the template
        // covers all of it.
        applyTemplateFrom(6, tea);
        TreeMenuChangeDocument consumed = em.get(TreeMenuChangeDocument.class, covered.getId());
        assertEquals(DocumentStatus.DELETED, consumed.getStatus());
        assertTrue(String.valueOf(consumed.getComment()).startsWith("Replaced by document"), consumed.getComment());
    }

    private static void applyTemplateFrom(int day, Product product) {
        Guid id = Guid.next();
        MenuService.saveOrUpdateMenuTemplate(template(id, product));
        // Creates documents from the template starting on that day; the other arguments are left
        // null or false.
        MenuService.createMenuChangeDocuments(id, null, day(day), null, false);
    }

    private static Product product() {
        // A product with only an id, saved in its own transaction.
        Product product = XMLConverter.INSTANCE.fromXmlString(Product.class, "<r><id>" + Guid.next() + "</id></r>");
        em.runTransacted(product::save);
        return product;
    }

    @Test
    void menuRightsFollowTheSetting() {
        // Unset, the limit is off; the property is cleared in finally so later tests see it unset
        // again.
        assertFalse(MenuService.isLimitMenuRightsByDepartments());
        System.setProperty("limit-menu-rights-by-departments", "true");
        try {
            assertTrue(MenuService.isLimitMenuRightsByDepartments());
        } finally {
            System.clearProperty("limit-menu-rights-by-departments");
        }
    }
}
