/*
 * Exercises ReplicationModelAdapter, which picks the adapters of an entity type by the peer's
 * change set, together with several concrete adapters and a filter, on hand-built XML. The coupon
 * test round-trips one entity. The ordering test uses recording adapters to fix the order of
 * calls, the set of classes to preload and the rejection of duplicate ids. The remaining tests
 * check, on small documents, the downgrade of a raw entities-update filter, of transaction-type
 * report filters, of permissions and of menu items.
 */
package resto.replication.conversion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import resto.back.accounting.TransactionType;
import resto.back.cache.EntitiesUpdate;
import resto.back.compatibility.DowngradableRawEntitiesUpdateFilter;
import resto.back.reports.olap.compatibility.OlapReportSettingsNewTransactionTypeAdapter;
import resto.back.store.compatibility.AddOrderPaymentEventCouponInfosAdapter;
import resto.chain.menu.compatibility.TreeMenuChangeDocumentItemTaxCategoryAdapter;
import resto.db.EntitiesUpdateItem;
import resto.db.Guid;
import resto.db.TestEntityManager;
import resto.db.XMLConverter;
import resto.db.upgrade.XMLValue;
import resto.front.Role;
import resto.permissions.Permission;
import resto.permissions.PermissionState;
import resto.permissions.compatibility.PermissionsBackCompatibilityAdapter;

class ReplicationModelAdapterTest {
    /**
     * The coupon change id that the peer sets below either contain or lack.
     */
    private static final String COUPON = "AddOrderPaymentEventCouponInfosAdapter";

    /** An item as a peer sends it: the entity document is the raw child {@code <r>}. */
    @NotNull
    private static EntitiesUpdateItem item(@NotNull String type, @NotNull String document) {
        // Parsed from XML so that the document sits as a raw child <r>, as a peer sends it. The
        // revision and revision part are both fixed at 1.
        return XMLConverter.INSTANCE.fromXmlString(EntitiesUpdateItem.class, "<r><id>" + Guid.next() + "</id><type>" + type
                + "</type>" + document + "<revision>1</revision><revisionPart>1</revisionPart><deleted>false</deleted></r>");
    }

    @Test
    void couponInfoBecomesSeriesMapUnlessThePeerHasTheChange() {
        ReplicationModelAdapter adapter = new ReplicationModelAdapter(List.of(new AddOrderPaymentEventCouponInfosAdapter()));
        EntitiesUpdateItem item = item("OrderPaymentEvent", "<r><couponInfo><series>A</series><number>7</number></couponInfo></r>");
        // The peer already has the change, so no adapter runs and the item is not marked as
        // upgraded.
        adapter.upgrade(item, Set.of(COUPON));
        assertFalse(item.isXmlUpgraded());

        // With an empty peer set the singular couponInfo becomes the map couponInfos, with A ->
        // [7].
        adapter.upgrade(item, Set.of());
        assertTrue(item.isXmlUpgraded());
        XMLValue upgraded = XMLValue.fromOuterXml(item.getXml());
        assertNull(upgraded.tryGetChild("couponInfo"));
        assertEquals("<couponInfos><k>A</k><v><i>7</i></v></couponInfos>", upgraded.getProperty("couponInfos").getXml());

        XMLValue twoNumbers = XMLValue.fromOuterXml("<r><couponInfos><k>A</k><v><i>7</i><i>8</i></v></couponInfos></r>");
        // A null peer set applies every adapter of the type. Only the first number, 7, survives
        // the downgrade.
        assertEquals(Map.of(COUPON, true), adapter.downgrade(twoNumbers, "OrderPaymentEvent", null));
        assertEquals("<r><couponInfo><series>A</series><number>7</number></couponInfo></r>", twoNumbers.getXml());
    }

    @Test
    void adaptersOfATypeUpgradeInOrderAndDowngradeInReverse() {
        // Recording adapters A and B both handle type T and log each call. Their upgrade and
        // downgrade return the result of List.add, which is true for an ArrayList.
        List<String> calls = new ArrayList<>();
        ReplicationModelAdapter adapter = new ReplicationModelAdapter(List.of(recording("A", calls), recording("B", calls)));
        // The peer has A, so only B's upgrade runs.
        assertEquals(Map.of("B", true), adapter.upgrade(XMLValue.fromOuterXml("<r/>"), "T", Set.of("A")));
        adapter.upgrade(XMLValue.fromOuterXml("<r/>"), "T", Set.of());
        adapter.downgrade(XMLValue.fromOuterXml("<r/>"), "T", Set.of());
        // The first call logs "up B". The full upgrade then runs A before B, in registration
        // order, and the downgrade runs B before A.
        assertEquals(List.of("up B", "up A", "up B", "down B", "down A"), calls);
        // B is the one adapter the peer lacks, and it preloads Customer. Index 1 is B, which shows
        // that getAdapters keeps the registration order.
        assertEquals(Map.of("Customer", List.of(adapter.getAdapters().get(1))), adapter.getClassesToPreload(Set.of("A")));

        // Two adapters with the same change id are refused when the model adapter is built.
        assertThrows(IllegalArgumentException.class,
                () -> new ReplicationModelAdapter(List.of(recording("A", calls), recording("A", calls))));
    }

    @NotNull
    private static ModelChangeAdapter recording(@NotNull String id, @NotNull List<String> calls) {
        return new AbstractModelChangeAdapter() {
            @NotNull
            @Override
            public String getChangeId() {
                return id;
            }

            @NotNull
            @Override
            public Set<String> getUpgradeableClasses() {
                return Set.of("T");
            }

            @NotNull
            @Override
            public Set<String> getDowngradeableClasses() {
                return Set.of("T");
            }

            @NotNull
            @Override
            public Set<String> getReplicatedClassesToPreload() {
                // Only B asks for Customer, so the preload map has a single entry.
                return "B".equals(id) ? Set.of("Customer") : Set.of();
            }

            @Override
            public boolean upgrade(@NotNull XMLValue xml) {
                return calls.add("up " + id);
            }

            @Override
            public boolean downgrade(@NotNull XMLValue xml) {
                return calls.add("down " + id);
            }
        };
    }

    @Test
    void entitiesUpdateLosesTheRecordsAFilterMatches() {
        // The test entity manager is registered before the update is serialized to XML.
        TestEntityManager.register();
        // Two ServerNode items, with hosts a and b.
        EntitiesUpdate update = new EntitiesUpdate(5, null, false,
                List.of(item("ServerNode", "<r><host>a</host></r>"), item("ServerNode", "<r><host>b</host></r>")));
        XMLValue xml = XMLValue.fromOuterXml(XMLConverter.INSTANCE.getXml(EntitiesUpdate.class, update));
        // The filter matches ServerNode records whose host is a.
        DowngradableRawEntitiesUpdateFilter filter = new DowngradableRawEntitiesUpdateFilter("F",
                Map.of("ServerNode", r -> "a".equals(r.getProperty("host").getStringValue()))) { };
        // Returns true because a record was removed. Parsing the result back shows that only host
        // b remains.
        assertTrue(filter.downgrade(xml));

        List<EntitiesUpdateItem> items = XMLConverter.INSTANCE.fromXmlString(EntitiesUpdate.class, xml.getXml()).getItems();
        assertEquals(1, items.size());
        assertEquals("<r><host>b</host></r>", items.get(0).getXml());
    }

    @Test
    void newTransactionTypesLeaveTransactionReportFilters() {
        // A downgrade for peers that lack the TIPS transaction type, under change id Tips.
        ModelChangeAdapter tips = new OlapReportSettingsNewTransactionTypeAdapter("Tips", TransactionType.TIPS) { };
        XMLValue include = XMLValue.fromOuterXml("<r><reportType>TRANSACTIONS</reportType><filters><k>TransactionType</k>"
                + "<v cls=\"FilterIncludeValuesCriteria\"><values><i>TIPS</i><i>SALES</i></values></v></filters></r>");
        // With an include-values criterion only TIPS is removed, and SALES stays.
        assertTrue(tips.downgrade(include));
        assertEquals("<values><i>SALES</i></values>", include.getProperty("filters/v/values").getXml());

        XMLValue single = XMLValue.fromOuterXml("<r><reportType>TRANSACTIONS</reportType><filters><k>TransactionType</k>"
                + "<v cls=\"FilterSingleValueCriteria\"><value>TIPS</value></v></filters></r>");
        // With a single-value criterion whose value is TIPS, the whole filter entry is removed,
        // leaving empty filters.
        assertTrue(tips.downgrade(single));
        assertEquals("<filters/>", single.getProperty("filters").getXml());

        // Built from the previous result with the empty filters removed and the report type
        // changed to SALES. There is nothing to change, so the downgrade returns false.
        XMLValue sales = XMLValue.fromOuterXml(single.getXml().replace("<filters/>", "").replace("TRANSACTIONS", "SALES"));
        assertFalse(tips.downgrade(sales));
    }

    @Test
    void newPermissionsAreDroppedForOldPeersAndRestoredFromTheStoredRole() {
        // The returned map holds the stored entities. The role is put into it so that the upgrade
        // can read its permissions back by id.
        Map<Guid, ?> stored = TestEntityManager.register();
        Role role = new Role(Guid.next(), "R", "Role", null);
        role.setPermission(Permission.CAN_SELL_STOP_LIST, PermissionState.ALLOW);
        ((Map<Guid, Object>) stored).put(role.getId(), role);
        ModelChangeAdapter adapter = new PermissionsBackCompatibilityAdapter("P", Permission.CAN_SELL_STOP_LIST) { };
        XMLValue xml = XMLValue.fromOuterXml("<r><id>" + role.getId() + "</id><permissions><k>CAN_SELL_STOP_LIST</k><v>ALLOW</v>"
                + "<k>X</k><v>DENY</v></permissions></r>");

        // The downgrade removes only the CAN_SELL_STOP_LIST pair, and X stays.
        assertTrue(adapter.downgrade(xml));
        assertEquals("<permissions><k>X</k><v>DENY</v></permissions>", xml.getProperty("permissions").getXml());
        // The upgrade finds the stored role by the id in the XML and appends its ALLOW state at
        // the end of the map.
        assertTrue(adapter.upgrade(xml));
        assertEquals("<permissions><k>X</k><v>DENY</v><k>CAN_SELL_STOP_LIST</k><v>ALLOW</v></permissions>",
                xml.getProperty("permissions").getXml());
    }

    @Test
    void menuItemsDifferingOnlyInTaxCategoryMergeForAnOldPeer() {
        Guid product = Guid.next();
        // An item template filled with an id, a num, one department, a price and a tax category.
        // The product is the same for every item.
        String item = "<i><id>%s</id><num>%d</num><departments><i cls=\"Department\">%s</i></departments><product cls=\"Product\">"
                + product + "</product><newPrice>%s</newPrice><pricesForCategories/><taxCategory><value cls=\"TaxCategory\">%s</value>"
                + "<enabled>true</enabled></taxCategory></i>";
        Guid d1 = Guid.next();
        Guid d2 = Guid.next();
        // Two items with equal prices written differently (100 and 100.000000000) and different
        // tax categories, departments and nums (3 for d2, then 1 for d1).
        XMLValue document = XMLValue.fromOuterXml("<r><items>" + String.format(item, Guid.next(), 3, d2, "100", Guid.next())
                + String.format(item, Guid.next(), 1, d1, "100.000000000", Guid.next()) + "</items></r>");

        // The two items merge into one with num 0 and no taxCategory. The departments come out as
        // d1 then d2, although d2's item came first.
        assertTrue(new TreeMenuChangeDocumentItemTaxCategoryAdapter().downgrade(document));
        List<XMLValue> items = document.getProperty("items").getCollectionValue();
        assertEquals(1, items.size());
        assertEquals("0", items.get(0).getProperty("num").getStringValue());
        assertEquals(List.of(d1, d2), items.get(0).getProperty("departments").getCollectionValue().stream().map(XMLValue::getGuidValue).toList());
        assertNull(items.get(0).tryGetChild("taxCategory"));
    }
}
