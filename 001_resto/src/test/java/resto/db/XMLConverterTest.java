/*
 * Tests XMLConverter on XtShop, an entity with a list of plain objects, an enum map of shops, a
 * parent shop and a renamed field. One test checks that deepClone copies plain values, keeps
 * references to other entities and points a self-reference at the copy. The other reads two
 * documents through one UpdatableConversionContext, so a parent referenced before its own document
 * is created empty and filled in place later.
 */
package resto.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import resto.db.loaders.PersistedEntityLoader;
import resto.core.RestoServiceLocator;

class XMLConverterTest {
    enum XtKind { MAIN, SPARE }

    static class XtPart {
    }

    @RootCachedEntity(loader = PersistedEntityLoader.class)
    static class XtShop extends PersistedEntity {
        List<XtPart> parts = new ArrayList<>();
        Map<XtKind, XtShop> partners = new EnumMap<>(XtKind.class);
        XtShop parent;
        /**
         * Lets documents that still use the element title fill name, as the second test does.
         */
        @OldName("title")
        String name;

        XtShop() {
        }

        XtShop(Guid id) {
            super(id);
        }
    }

    @BeforeEach
    void setUp() {
        TestEntityManager.register();
    }

    @Test
    void deepCloneCopiesValuesButKeepsReferencedEntities() {
        XtShop other = new XtShop(Guid.next());
        XtShop shop = new XtShop(Guid.next());
        shop.parent = other;
        // The shop is its own partner, so the copy must point at itself, not at the original.
        shop.partners.put(XtKind.MAIN, shop);
        shop.parts.add(new XtPart());

        XtShop copy = XMLConverter.INSTANCE.deepClone(shop);
        assertSame(other, copy.parent);
        assertSame(copy, copy.partners.get(XtKind.MAIN));
        // XtPart is not an entity, so it is copied.
        assertFalse(copy.parts.get(0) == shop.parts.get(0));
    }

    @Test
    void contextMakesStandInsAndFillsThemWhenTheirDocumentComes() {
        Guid missing = Guid.next();
        UpdatableConversionContext context = UpdatableConversionContext.newInstance(RestoServiceLocator.get(EntityManager.class));
        XtShop shop = XMLConverter.INSTANCE.fromXmlString(XtShop.class,
                "<r><id>" + Guid.next() + "</id><parent cls=\"XtShop\">" + missing + "</parent></r>",
                context, EntitiesCutoffStrategies.getByValueCachedEntityStrategy());
        assertEquals(List.of(shop.parent), new ArrayList<>(context.getUninitializedEntities()));

        XtShop parent = XMLConverter.INSTANCE.fromXmlString(XtShop.class, "<r><id>" + missing + "</id><title>P</title></r>",
                context, EntitiesCutoffStrategies.getByValueCachedEntityStrategy());
        assertSame(shop.parent, parent);
        assertEquals("P", parent.name);
        assertTrue(context.getUninitializedEntities().isEmpty());
        // Two: the first shop and its parent, which is counted once though it was referenced and
        // then read.
        assertEquals(2, context.getCreatedEntities().size());
    }
}
