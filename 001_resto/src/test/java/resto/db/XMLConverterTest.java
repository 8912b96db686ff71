package resto.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import resto.db.loaders.PersistedEntityLoader;
import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.devices.FiscalRegisterTaxItem;

class XMLConverterTest {
    enum XtKind { MAIN, SPARE }

    static class XtPart {
        String label;
        BigDecimal weight;
    }

    static class XtHeavyPart extends XtPart {
        Date checked;
    }

    @RootCachedEntity(loader = PersistedEntityLoader.class)
    @ObsoleteFields("gone")
    static class XtShop extends PersistedEntity {
        List<XtPart> parts = new ArrayList<>();
        Map<XtKind, XtShop> partners = new EnumMap<>(XtKind.class);
        XtShop parent;
        @OldName("title")
        String name;
        String note = "constructed";
        @DefaultBool(true)
        boolean open;
        @DefaultNumber(7)
        BigDecimal rating;

        XtShop() {
        }

        XtShop(Guid id) {
            super(id);
        }
    }

    private Map<Guid, CachedEntity> entities;

    @BeforeEach
    void setUp() {
        entities = TestEntityManager.register();
    }

    @Test
    void entityWithCollectionMapAndReferenceReadsBackEqual() {
        XtShop other = new XtShop(Guid.next());
        entities.put(other.getId(), other);
        XtShop shop = new XtShop(Guid.next());
        XtHeavyPart heavy = new XtHeavyPart();
        heavy.label = "lid";
        heavy.weight = new BigDecimal("1.50");
        heavy.checked = new Date(1234567890123L);
        shop.parts.add(new XtPart());
        shop.parts.add(heavy);
        shop.partners.put(XtKind.SPARE, other);
        shop.parent = other;
        shop.note = null;

        String xml = XMLConverter.INSTANCE.getXml(XtShop.class, shop);
        assertTrue(xml.startsWith("<r><id>" + shop.getId() + "</id><revision>0</revision>"), xml);
        assertTrue(xml.contains("<i cls=\"XtHeavyPart\"><label>lid</label><weight>1.50</weight>"), xml);
        assertTrue(xml.contains("<partners><k>SPARE</k><v cls=\"XtShop\">" + other.getId() + "</v></partners>"), xml);
        assertTrue(xml.contains("<note null=\"true\"></note>"), xml);

        XtShop read = XMLConverter.INSTANCE.fromXmlString(XtShop.class, xml);
        assertEquals(shop.getId(), read.getId());
        assertSame(other, read.parent);
        assertInstanceOf(EnumMap.class, read.partners);
        assertEquals(shop.partners, read.partners);
        assertNull(read.parts.get(0).label);
        XtHeavyPart readHeavy = (XtHeavyPart) read.parts.get(1);
        assertEquals(heavy.weight, readHeavy.weight);
        assertEquals(heavy.checked, readHeavy.checked);
        assertNull(read.note);
        assertEquals(xml, XMLConverter.INSTANCE.getXml(XtShop.class, read));
    }

    @Test
    void missingFieldsTakeDefaults() {
        // Constructed without arguments the item holds false and nulls: the defaults must come from @Default*.
        assertEquals(new FiscalRegisterTaxItem(true, false, "", BigDecimal.ZERO, "VAT"),
                XMLConverter.INSTANCE.fromXmlString(FiscalRegisterTaxItem.class, "<r><taxName>VAT</taxName></r>"));
        XtShop read = XMLConverter.INSTANCE.fromXmlString(XtShop.class, "<r><id>" + Guid.next() + "</id></r>");
        assertTrue(read.open);
        assertEquals(new BigDecimal(7), read.rating);
        assertEquals("constructed", read.note);
    }

    @Test
    void obsoleteFieldsAreSkippedOldNamesReadAndUnknownOnesFail() {
        XtShop read = XMLConverter.INSTANCE.fromXmlString(XtShop.class, "<r><gone><x>1</x></gone><title>T</title></r>");
        assertEquals("T", read.name);
        RestoException e = assertThrows(RestoException.class,
                () -> XMLConverter.INSTANCE.fromXmlString(XtShop.class, "<r><colour>red</colour></r>"));
        assertTrue(e.getCause().getMessage().contains("colour"), e.getMessage());
    }

    @Test
    void deepCloneCopiesValuesButKeepsReferencedEntities() {
        XtShop other = new XtShop(Guid.next());
        XtShop shop = new XtShop(Guid.next());
        shop.parent = other;
        shop.partners.put(XtKind.MAIN, shop);
        shop.parts.add(new XtPart());

        XtShop copy = XMLConverter.INSTANCE.deepClone(shop);
        assertSame(other, copy.parent);
        assertSame(copy, copy.partners.get(XtKind.MAIN));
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
        assertEquals(2, context.getCreatedEntities().size());
    }
}
