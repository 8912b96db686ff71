package resto.chain.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.store.Product;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.DbEntityManager;
import resto.db.Guid;
import resto.db.TestDbEntityManager;
import resto.db.XMLConverter;
import resto.db.hibernate.TestDatabase;
import resto.localization.LocaleAccessor;
import resto.localization.RestoMessageSourceAccessor;

class MenuServiceTest {
    private static DbEntityManager em;

    @BeforeAll
    static void start() throws Exception {
        TestDatabase.create();
        em = TestDbEntityManager.start();
        RestoServiceLocator.register(RestoMessageSourceAccessor.class, new RestoMessageSourceAccessor(LocaleAccessor.DEFAULT_LOCALE_ACCESSOR));
    }

    @AfterAll
    static void drop() throws Exception {
        TestDatabase.drop();
    }

    /** A template as a client sends it: one price row per product. */
    private static ByValue<MenuTemplate> template(Guid id, Product... products) {
        StringBuilder rows = new StringBuilder();
        for (Product product : products) {
            rows.append("<i><product cls=\"Product\">").append(product.getId()).append("</product><priceForBaseCategory>150</priceForBaseCategory></i>");
        }
        return ByValue.wrap(XMLConverter.INSTANCE.fromXmlString(MenuTemplate.class,
                "<r><id>" + id + "</id><priceTable>" + rows + "</priceTable></r>"));
    }

    @Test
    void templatesAreSavedListedAndDeletedButNeverListAProductTwice() {
        Product product = XMLConverter.INSTANCE.fromXmlString(Product.class, "<r><id>" + Guid.next() + "</id></r>");
        em.runTransacted(product::save);
        Guid id = Guid.next();
        MenuService.saveOrUpdateMenuTemplate(template(id, product));
        MenuService.saveOrUpdateMenuTemplate(template(id, product));
        MenuTemplate saved = MenuService.getMenuTemplate(id);
        assertEquals(1, saved.getPriceTable().size());
        assertEquals(List.of(saved), MenuService.getMenuTemplates(new Date(System.currentTimeMillis() - 60_000), new Date()));
        assertTrue(MenuService.getMenuTemplates(new Date(0), new Date(1)).isEmpty());

        DisplayableException duplicate = assertThrows(DisplayableException.class,
                () -> MenuService.saveOrUpdateMenuTemplate(template(id, product, product)));
        assertTrue(duplicate.getMessage().startsWith("The menu template lists these products and sizes more than once"), duplicate.getMessage());
        assertSame(saved, MenuService.getMenuTemplate(id));
        assertEquals(1, saved.getPriceTable().size());

        MenuService.setMenuTemplateDeleted(id, true);
        assertTrue(saved.isDeleted());
        assertThrows(RestoException.class, () -> MenuService.getMenuTemplate(Guid.next()));
    }

    @Test
    void menuRightsFollowTheSetting() {
        assertFalse(MenuService.isLimitMenuRightsByDepartments());
        System.setProperty("limit-menu-rights-by-departments", "true");
        try {
            assertTrue(MenuService.isLimitMenuRightsByDepartments());
        } finally {
            System.clearProperty("limit-menu-rights-by-departments");
        }
    }
}
