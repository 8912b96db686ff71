/*
 * Runs ProductsService catalogue operations against one test database started and stopped by
 * StoreTestSupport. The covered operations are creating and numbering products, price change
 * events, group visibility filters, deleting a group tree, tax category and tag group rules, a
 * permission check, and importing a product with a group modifier. The tests share that database
 * and run in the fixed @Order sequence.
 */
package resto.back.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.store.StoreTestSupport.em;
import static resto.back.store.StoreTestSupport.entity;
import static resto.back.store.StoreTestSupport.loginAs;
import static resto.back.store.StoreTestSupport.saved;
import static resto.back.store.StoreTestSupport.tx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import resto.DisplayableException;
import resto.RestoException;
import resto.chain.corporation.Department;
import resto.db.ByValue;
import resto.db.XMLConverter;
import resto.db.hibernate.HibernateSession;
import resto.front.CafeSetup;
import resto.front.ChoiceBinding;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.permissions.Permission;

/** The catalogue jobs of the products service, on a test database. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProductsServiceTest {
    @BeforeAll
    static void start() throws Exception {
        StoreTestSupport.start();
    }

    @AfterAll
    static void stop() throws Exception {
        StoreTestSupport.stop();
    }

    @Test
    @Order(1)
    void createProductNumbersItAndAPriceChangeIsAnEvent() {
        // Milk is numbered 00001 with code 0; bread is numbered 00002, and its given code "7x"
        // comes back as "1".
        Product milk = tx(() -> ProductsService.createProduct(ByValue.wrap(entity(Product.class, "Milk", "<type>GOODS</type><defaultSalePrice>5.00</defaultSalePrice>")), true, true));
        Product bread = tx(() -> ProductsService.createProduct(ByValue.wrap(entity(Product.class, "Bread", "<code>7x</code>")), true, true));
        assertEquals(List.of("00001", "0", "00002", "1"), List.of(milk.getNum(), milk.getCode(), bread.getNum(), bread.getCode()));

        // 5.0 equals the stored 5.00 by value, so no event is logged; changing the price to 6 logs
        // one DEFAULT_SALE_PRICE_CHANGED event.
        tx(() -> ProductsService.updateProduct(priced(milk, "5.0"), false, false));
        assertEquals(0L, priceChangeEvents());
        tx(() -> ProductsService.updateProduct(priced(milk, "6"), false, false));
        assertEquals(1L, priceChangeEvents());
        ProductGroup dairy = entity(ProductGroup.class, "Dairy", "");
        // The next group number has four digits, "0001", while product numbers have five.
        tx(() -> ProductsService.createNextProductNum(dairy));
        assertEquals("0001", dairy.getNum());
    }

    @Test
    @Order(2)
    void onlyRootGroupsKeepAFilterAndDeletingAGroupDeletesItsTree() {
        StoreTestSupport.edition = "chain";
        // The finally block restores the "rms" edition even if an assertion fails.
        try {
            Department d1 = tx(() -> saved(entity(Department.class, "D1", "")));
            tx(() -> saved(entity(Department.class, "D2", "")));
            // A visibility filter that excludes department D1.
            String hideD1 = "<visibilityFilter><departments><i cls=\"Department\">" + d1.getId() + "</i></departments><excluding>true</excluding></visibilityFilter>";
            ProductGroup g = tx(() -> ProductsService.createProductGroup(ByValue.wrap(entity(ProductGroup.class, "G", hideD1))));
            ProductGroup h = tx(() -> ProductsService.createProductGroup(ByValue.wrap(entity(ProductGroup.class, "H", parent(g) + hideD1))));
            Product p = tx(() -> ProductsService.createProduct(ByValue.wrap(entity(Product.class, "P", parent(h))), false, false));
            assertNotNull(g.getVisibilityFilter());
            // Only the root group G keeps its filter, and the child H ends up without one. The
            // product under H is still hidden from D1, yet visible when no department is given.
            assertNull(h.getVisibilityFilter());
            assertTrue(!p.isVisibleFor(d1) && p.isVisibleFor(null));

            // Deleting only G also marks its child group H and the product P as deleted.
            tx(() -> ProductsService.deleteProductsAndGroups(List.of(), List.of(g)));
            assertTrue(g.isDeleted() && h.isDeleted() && p.isDeleted());
        } finally {
            StoreTestSupport.edition = "rms";
        }
    }

    @Test
    @Order(3)
    void referenceBookRules() {
        // The category is set as the cafe's prepay tax category, so removing it through the second
        // list must fail with the localized "used for prepay" message, and it stays undeleted.
        TaxCategory prepay = tx(() -> {
            TaxCategory vat = saved(entity(TaxCategory.class, "VAT 10", ""));
            em.getSingleton(CafeSetup.class).setPrepayTaxCategory(vat);
            return vat;
        });
        assertEquals(LocalizationUtil.getMessage(RestoServerErrors.TaxCategoryIsUsedForCafeSetupPrepayNds, "VAT 10"),
                assertThrows(DisplayableException.class, () -> tx(() -> ProductsService.updateTaxCategoryList(null, List.of(prepay), null))).getMessage());
        assertTrue(!prepay.isDeleted());

        // The group forbids selecting several tags. It is saved empty first, then again with two
        // tags.
        ProductTagGroup spiciness = entity(ProductTagGroup.class, "Spiciness", "<canSelectMultipleTags>false</canSelectMultipleTags>");
        tx(() -> ProductsService.createOrUpdateProductTagGroup(ByValue.wrap(spiciness), Set.of()));
        String ofGroup = "<productTagGroup cls=\"ProductTagGroup\">" + spiciness.getId() + "</productTagGroup>";
        ProductTag mild = entity(ProductTag.class, "Mild", ofGroup);
        ProductTag hot = entity(ProductTag.class, "Hot", ofGroup);
        tx(() -> ProductsService.createOrUpdateProductTagGroup(ByValue.wrap(spiciness), Set.of(ByValue.wrap(mild), ByValue.wrap(hot))));
        Product soup = tx(() -> ProductsService.createProduct(ByValue.wrap(entity(Product.class, "Soup", "")), false, false));
        // The tags are re-read from the entity manager, so the map keys are the stored instances.
        ProductTag mildHeld = em.get(ProductTag.class, mild.getId());
        ProductTag hotHeld = em.get(ProductTag.class, hot.getId());
        // Giving the soup both tags of a single-choice group throws, and the soup keeps no tags.
        assertThrows(RestoException.class, () -> tx(() -> ProductsService.setProductsTags(Set.of(soup), Map.of(mildHeld, true, hotHeld, true))));
        assertNull(soup.getProductTags());

        // Logs in as a user without the product category permission; the finally block logs back
        // in as admin.
        loginAs(user -> !user.hasPermission(Permission.CAN_CREATE_PRODUCT_CATEGORY));
        try {
            assertThrows(DisplayableException.class, () -> tx(() -> ProductsService.createProductCategory("X")));
        } finally {
            loginAs(user -> "admin".equals(user.getLoginName()));
        }
    }

    @Test
    @Order(4)
    void importedProductKeepsItsGroupModifier() {
        ProductGroup sauces = entity(ProductGroup.class, "Sauces", "");
        Product steak = entity(Product.class, "Steak", "");
        steak.addModifiers(List.of(new ChoiceBinding(sauces)));
        // The product and the group it uses as a modifier are imported in one call.
        tx(() -> ProductsService.updateProductsAndGroups(null, null, null, List.of(ByValue.wrap(steak)), null, null,
                new ArrayList<>(List.of(ByValue.wrap(sauces))), null, null));
        // assertSame checks that the product's modifier resolves to the very group instance the
        // entity manager holds.
        assertSame(em.get(ProductGroup.class, sauces.getId()), em.get(Product.class, steak.getId()).getAllModifiers().get(0).getModifier());
    }

    private static String parent(ProductGroup group) {
        return "<parent cls=\"ProductGroup\">" + group.getId() + "</parent>";
    }

    private static ByValue<Product> priced(Product product, String price) {
        // Round-trips the product through XML and replaces the first defaultSalePrice value. [^<]*
        // matches whatever value is stored, giving a separate copy with the new price.
        String xml = XMLConverter.INSTANCE.getXml(Product.class, product).replaceFirst("<defaultSalePrice>[^<]*<", "<defaultSalePrice>" + price + "<");
        return ByValue.wrap(XMLConverter.INSTANCE.fromXmlString(Product.class, xml));
    }

    private static long priceChangeEvents() {
        // Counts every stored event of the price change type.
        return HibernateSession.execReadonly(() -> HibernateSession.get()
                .createQuery("select count(*) from UserActionEvent where type = 'DEFAULT_SALE_PRICE_CHANGED'", Long.class)
                .getSingleResult());
    }
}
