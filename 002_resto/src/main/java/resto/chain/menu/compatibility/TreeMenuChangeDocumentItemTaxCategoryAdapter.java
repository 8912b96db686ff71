/*
 * Converts replicated TreeMenuChangeDocument XML between a form whose items carry a taxCategory
 * block (a value and an enabled flag) and a form without it. Upgrade first fills taxCategory
 * defaults. If the document already exists in the database, it then splits each item into one copy
 * per non-null department, copies the stored tax category of the matching saved item, and merges
 * the copies back. Downgrade strips taxCategory and merges the items again. Both directions
 * rebuild the items property through mergeItems, which groups items whose MergedDocumentItem keys
 * are equal, and toXml, which renumbers them from zero.
 */
package resto.chain.menu.compatibility;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.chain.menu.TreeMenuChangeDocument;
import resto.chain.menu.TreeMenuChangeDocumentItem;
import resto.chain.menu.dto.PriceListDto;
import resto.chain.menu.dto.PriceListItemKeyDto;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.db.upgrade.helpers.TreeMenuChangeDocumentItemMerged;
import resto.replication.conversion.ModelChangeAdapter;
import resto.utils.Pair;

public class TreeMenuChangeDocumentItemTaxCategoryAdapter implements ModelChangeAdapter {
    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("TreeMenuChangeDocument");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("TreeMenuChangeDocument");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // With no items collection nothing is changed and false is returned.
        if (entity.tryGetProperty("items") ==  null) {
            return false;
        }

        // Проставляем дефолты для taxCategory
        entity.getProperty("items").getCollectionValue().forEach(
                item -> {
                    // The defaults are set before any copying, so every flat copy made later from
                    // this item already has taxCategory with value and enabled children for the
                    // getProperty calls to find.
                    XMLValue taxCategory = item.getOrCreateProperty("taxCategory");
                    if (!taxCategory.containsProperty("value")) {
                        taxCategory.createProperty("value").setStringValue(null);
                    }
                    if (!taxCategory.containsProperty("enabled")) {
                        taxCategory.createProperty("enabled").setBooleanValue(false);
                    }
                }
        );

        XMLValue schedule = entity.tryGetProperty("schedule");
        // The lookup key carries the document's own id only when a non-null schedule is present;
        // otherwise its schedule part is null.
        Guid scheduledDocumentId = schedule != null && !schedule.isNull() ? entity.getId() : null;
        // получим существующий документ из БД
        TreeMenuChangeDocument existingDocument = RestoServiceLocator.get(EntityManager.class).get(TreeMenuChangeDocument.class, entity.getId());
        // A document not yet in the database keeps the defaults set above, and its items are
        // neither split nor renumbered.
        if (existingDocument != null) {
            // Saved items are indexed by department, product, product size and schedule id, the
            // same four parts built into each key below.
            Map<PriceListItemKeyDto, TreeMenuChangeDocumentItem> existingItems = PriceListDto.itemsToPriceListItemKeyDtosMap(existingDocument);
            List<XMLValue> flattened = new ArrayList<>();
            entity.getProperty("items").getCollectionValue()
                    .stream()
                    .sorted(TreeMenuChangeDocumentItemAdapterHelper.ITEMS_COMPARATOR)
                    .forEach(item -> {
                        Collection<XMLValue> departments = Optional.ofNullable(item.tryGetPropertyValue("departments", XMLValue::getCollectionValue)).orElseGet(Collections::emptyList);
                        // The first copy of an item keeps the item's own id, because getAndUpdate
                        // returns the current value before swapping in a fresh Guid; an item with
                        // three departments yields its own id, then two new ones.
                        AtomicReference<Guid> itemId = new AtomicReference<>(item.getId());
                        departments
                                .stream()
                                .filter(department -> department.getGuidValue() != null)
                                .forEach(department -> {
                                    // Parsing the item's text gives a separate XMLValue, so
                                    // narrowing departments and setting taxCategory on it leave
                                    // the source item as it was for the next department.
                                    XMLValue flatItem = XMLValue.fromOuterXml(item.toString());
                                    flatItem.getProperty("departments").setCollectionValue(Collections.singleton(department));

                                    // заполним проперти taxCategory для каждого айтема
                                    Guid productId = TreeMenuChangeDocumentItemAdapterHelper.extractGuid(item, "product");
                                    Guid productSizeId = TreeMenuChangeDocumentItemAdapterHelper.extractGuid(item, "productSize");
                                    PriceListItemKeyDto key = new PriceListItemKeyDto(department.getGuidValue(),
                                            productId,
                                            productSizeId,
                                            scheduledDocumentId);

                                    XMLValue taxCategoryXml = flatItem.getProperty("taxCategory");
                                    XMLValue taxCategoryValueXml = taxCategoryXml.getProperty("value");
                                    XMLValue taxCategoryEnabledXml = taxCategoryXml.getProperty("enabled");

                                    // With no matching saved item, the copy keeps whatever
                                    // taxCategory the incoming XML or the defaults gave it.
                                    TreeMenuChangeDocumentItem existingItem = existingItems.get(key);
                                    if (existingItem != null) {
                                        // A saved item with no tax category entity writes an
                                        // explicit null value, but its enabled flag is still
                                        // copied.
                                        if (existingItem.getTaxCategory().getRaw() != null) {
                                            taxCategoryValueXml.setReferenceValue(existingItem.getTaxCategory().getRaw().getId(), "TaxCategory");
                                        } else {
                                            taxCategoryValueXml.makeNull();
                                        }
                                        taxCategoryEnabledXml.setBooleanValue(existingItem.getTaxCategory().isEnabled());
                                    }

                                    flatItem.setId(itemId.getAndUpdate(unused -> Guid.next()));
                                    flattened.add(flatItem);
                                });
                    });

            // сольём плоские айтемы с совпадающими ключами обратно
            Collection<MergedDocumentItem> mergedItems = mergeItems(flattened, MergedDocumentItem::new);
            // добавим в xml новые айтемы
            entity.deleteProperty("items");
            // The old items property is replaced entirely by the merged items, renumbered from
            // zero by toXml.
            entity.createProperty("items").setCollectionValue(toXml(mergedItems));
        }

        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        if (entity.tryGetProperty("items") ==  null) {
            return false;
        }
        // Stripping taxCategory first means every MergedDocumentItem built below gets a null tax
        // category and a false enabled flag.
        entity.getProperty("items").getCollectionValue().forEach(item -> item.tryDeleteProperty("taxCategory"));
        Collection<MergedDocumentItem> mergedItems = mergeItems(entity.getProperty("items").getCollectionValue(), MergedDocumentItem::new);
        entity.deleteProperty("items");
        entity.createProperty("items").setCollectionValue(toXml(mergedItems));

        return true;
    }

    /**
     * Items are sorted with ITEMS_COMPARATOR and kept in first-seen order by the LinkedHashMap.
     * When a later item's key equals an earlier one, the earlier item keeps its XML and id and
     * gains the later item's departments, and the later XML is dropped. For example, copies for
     * departments A and B that compare equal become one item with departments [A, B] and the id of
     * the copy sorted first.
     */
    private <TKey extends TreeMenuChangeDocumentItemMerged> Collection<TKey> mergeItems(List<XMLValue> flatItems, Function<XMLValue, TKey> mergeKeyProvider) {
        Map<TKey, TKey> mergedItems = new LinkedHashMap<>();
        flatItems.stream()
                .sorted(TreeMenuChangeDocumentItemAdapterHelper.ITEMS_COMPARATOR)
                .forEach(item -> {
                    TKey mergedItem = mergeKeyProvider.apply(item);
                    mergedItems.merge(mergedItem,
                            mergedItem,
                            (mergedItemExisting, mergedItemJustCreated) -> {
                                mergedItemExisting.getDepartments().addAll(mergedItemJustCreated.getDepartments());
                                return mergedItemExisting;
                            });
                });

        return mergedItems.values();
    }

    /**
     * Each department is kept as a pair of its Guid and its original XML, so toXml can write back
     * the department nodes unchanged after merging.
     */
    private static class MergedDocumentItem extends TreeMenuChangeDocumentItemMerged<Pair<Guid, XMLValue>, Guid, Guid, Guid, Guid, Guid> {
        @NotNull
        private final XMLValue itemAsXml;

        /**
         * A missing departments property becomes an empty list, and a missing taxCategory becomes
         * a null value with enabled false.
         */
        MergedDocumentItem(@NotNull XMLValue itemAsXml) {
            super(
                    itemAsXml.getId(),
                    itemAsXml.tryGetProperty("departments") == null ? Collections.emptyList() :
                            itemAsXml.tryGetProperty("departments").getCollectionValue().stream()
                                    .map(department -> new Pair<>(department.getGuidValue(), department))
                                    .collect(Collectors.toList()),
                    TreeMenuChangeDocumentItemAdapterHelper.extractGuid(itemAsXml, "product"),
                    TreeMenuChangeDocumentItemAdapterHelper.extractGuid(itemAsXml, "productSize"),
                    TreeMenuChangeDocumentItemAdapterHelper.extractBoolean(itemAsXml, "including"),
                    TreeMenuChangeDocumentItemAdapterHelper.extractBigDecimal(itemAsXml, "newPrice"),
                    itemAsXml.tryGetProperty("taxCategory") == null ? null : TreeMenuChangeDocumentItemAdapterHelper.extractGuid(itemAsXml.tryGetProperty("taxCategory"), "value"),
                    itemAsXml.tryGetProperty("taxCategory") == null ? false : TreeMenuChangeDocumentItemAdapterHelper.extractBoolean(itemAsXml.tryGetProperty("taxCategory"), "enabled"),
                    TreeMenuChangeDocumentItemAdapterHelper.extractGuid(itemAsXml, "cookingPlaceType"),
                    TreeMenuChangeDocumentItemAdapterHelper.extractBoolean(itemAsXml, "isDishOfDay"),
                    TreeMenuChangeDocumentItemAdapterHelper.extractBoolean(itemAsXml, "isFlyerProgram"),
                    TreeMenuChangeDocumentItemAdapterHelper.extractMap(itemAsXml, "pricesForCategories", BigDecimal.class),
                    TreeMenuChangeDocumentItemAdapterHelper.extractMap(itemAsXml, "includeForCategories", Boolean.TYPE),
                    TreeMenuChangeDocumentItemAdapterHelper.extractGuid(itemAsXml, "containerId")
            );
            this.itemAsXml = itemAsXml;
        }

        @NotNull
        XMLValue toXml(int num) {
            this.itemAsXml.tryCreateProperty("departments").setCollectionValue(
                    departments
                            .stream()
                            .map(Pair::getSecond)
                            .collect(Collectors.toList())
            );
            this.itemAsXml.tryCreateProperty("num").setIntValue(num);
            return this.itemAsXml;
        }
    }

    /**
     * Numbers follow the iteration order of mergedItems, starting at 0 and increasing by one per
     * item.
     */
    private static Collection<XMLValue> toXml(Collection<MergedDocumentItem> mergedItems) {
        AtomicInteger num = new AtomicInteger(0);
        return mergedItems.stream().map(mergedItem -> mergedItem.toXml(num.getAndIncrement())).collect(Collectors.toList());
    }

    @NotNull
    @Override
    public String getChangeId() {
        // A fixed identifier for this adapter, equal to the class name.
        return "TreeMenuChangeDocumentItemTaxCategoryAdapter";
    }
}
