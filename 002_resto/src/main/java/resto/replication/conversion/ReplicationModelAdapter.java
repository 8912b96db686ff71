/*
 * Indexes model change adapters by entity class and applies them to entity XML: upgraders per
 * class run in the order the adapters were supplied, downgraders in reverse order, each through
 * its own AdapterApplicator. The entity-level upgrade and downgrade parse the stored XML, delegate
 * to the XMLValue overloads, and write the XML back only when an adapter reports a change. The set
 * of change ids held here is compared with a client's set to find which adapters' preload classes
 * must be loaded first. Duplicate change ids are rejected when the object is built.
 */
package resto.replication.conversion;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.EntitiesUpdateItem;
import resto.db.upgrade.XMLValue;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

/**
 * Адаптатор версий реплицируемых данных
 */

public class ReplicationModelAdapter {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final AdapterApplicator upgradeApplicator;
    private final AdapterApplicator downgradeApplicator;

    @NotNull
    private final Set<String> currentModelChangeSet;

    private final List<ModelChangeAdapter> adapters;

    /**
     * The order of the given list fixes the per-class order: upgraders keep it, and downgraders
     * get it reversed below.
     */
    public ReplicationModelAdapter(@NotNull List<ModelChangeAdapter> adapters) {
        ListMultimap<String, ModelChangeAdapter> temporaryUpgradersByType = ArrayListMultimap.create();
        ListMultimap<String, ModelChangeAdapter> temporaryDowngradersByType = ArrayListMultimap.create();
        // The insertion-ordered set keeps the ids in adapter order and detects duplicates, because
        // add returns false for an id already present.
        Set<String> adaptersIds = Sets.newLinkedHashSet();

        for (ModelChangeAdapter adapter : adapters) {
            // For example, a second adapter with id "X" makes add return false, so construction
            // fails with the exception from Exceptions.illegalArgument.
            if (!adaptersIds.add(adapter.getChangeId())) {
                throw Exceptions.illegalArgument("Replication model adapter id duplicate found (%s)",
                        adapter.getChangeId());
            }
            for (String type : adapter.getUpgradeableClasses()) {
                temporaryUpgradersByType.put(type, adapter);
            }

            for (String type : adapter.getDowngradeableClasses()) {
                temporaryDowngradersByType.put(type, adapter);
            }
        }

        // get returns a live view, so reversing it reorders the stored values; with adapters A
        // then B both downgrading class T, [A, B] becomes [B, A] and B's change is undone first.
        // Keys are copied before the loop.
        for (String type : Lists.newArrayList(temporaryDowngradersByType.keySet())) {
            Collections.reverse(temporaryDowngradersByType.get(type));
        }

        ListMultimap<String, ModelChangeAdapter> upgradersByType =
                Multimaps.unmodifiableListMultimap(temporaryUpgradersByType);
        ListMultimap<String, ModelChangeAdapter> downgradersByType =
                Multimaps.unmodifiableListMultimap(temporaryDowngradersByType);

        this.currentModelChangeSet = Collections.unmodifiableSet(adaptersIds);
        this.adapters = Collections.unmodifiableList(new ArrayList<>(adapters));
        upgradeApplicator = new AdapterApplicator(ModelChangeAdapter::upgrade, upgradersByType);
        downgradeApplicator = new AdapterApplicator(ModelChangeAdapter::downgrade, downgradersByType);
    }

    /**
     * Повышение версии данных
     */
    public void upgrade(@NotNull EntitiesUpdateItem updateItem, @NotNull Set<String> modelChanges) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Upgrading entity %s from model changes set %s", updateItem, modelChanges));
        }

        XMLValue xmlValue = XMLValue.fromOuterXml(updateItem.getXml());
        Map<String, Boolean> appliedChanges = upgrade(xmlValue, updateItem.getType(), modelChanges);
        // The returned map holds one Boolean per change; any TRUE value counts as an edit.
        boolean edited = appliedChanges.values().stream().anyMatch(Boolean.TRUE::equals);

        // With no edit, the item's XML and flag are left as they were.
        if (edited) {
            updateItem.setXml(xmlValue.getXml());
            updateItem.setXmlUpgraded(true);
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace("Entities upgrade finished.");
        }
    }

    /**
     * Повышение версии данных
     */
    @NotNull
    public Map<String, Boolean> upgrade(@NotNull XMLValue xml, @NotNull String type,
                                        @Nullable Set<String> modelChanges) {
        // A null modelChanges set is passed on to the applicator unchanged.
        return upgradeApplicator.apply(xml, type, modelChanges);
    }

    /**
     * Понижение версии данных
     */
    public void downgrade(@NotNull EntitiesUpdateItem updateItem, @NotNull Set<String> modelChanges) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Downgrading entity %s to model changes set %s", updateItem, modelChanges));
        }

        XMLValue xmlValue = XMLValue.fromOuterXml(updateItem.getXml());
        Map<String, Boolean> appliedChanges = downgrade(xmlValue, updateItem.getType(), modelChanges);
        boolean edited = appliedChanges.values().stream().anyMatch(Boolean.TRUE::equals);

        if (edited) {
            updateItem.setXml(xmlValue.getXml());
            // Downgrade marks the item with the same setXmlUpgraded flag that upgrade uses.
            updateItem.setXmlUpgraded(true);
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace("Downgrade has been finished successfully.");
        }
    }

    /**
     * Понижение версии данных
     */
    @NotNull
    public Map<String, Boolean> downgrade(@NotNull XMLValue xml, @NotNull String type,
                                          @Nullable Set<String> modelChanges) {
        return downgradeApplicator.apply(xml, type, modelChanges);
    }

    /**
     * Возвращает мапу сущностей, для которых необходимо использовать предзагрузку перед
     * апгрейдом инстансов.
     *
     * @param clientChangeSet набор изменений модели клиента
     * @return карта: класс для предзагрузки -> адаптеры изменений, неизвестных клиенту
     */
    @NotNull
    public Map<String, List<ModelChangeAdapter>> getClassesToPreload(@NotNull Set<String> clientChangeSet) {
        // Changes known here but not to the client; for example current {A, B, C} and client {A}
        // give {B, C}.
        Set<String> unknownChangeIds = new HashSet<>(currentModelChangeSet);
        unknownChangeIds.removeAll(clientChangeSet);

        Map<String, List<ModelChangeAdapter>> result = new HashMap<>();

        for (ModelChangeAdapter adapter : getAdaptersByChangeIds(unknownChangeIds)) {
            for (String cls : adapter.getReplicatedClassesToPreload()) {
                // An adapter is listed under every class it asks to preload. The adapters come
                // from a hash set, so their order within each list is not fixed.
                result.computeIfAbsent(cls, key -> new ArrayList<>()).add(adapter);
            }
        }

        return result;
    }

    @NotNull
    public Set<ModelChangeAdapter> getAdaptersByChangeIds(@NotNull Collection<String> changeIds) {
        // Ids that match no adapter are ignored, so the result may be smaller than changeIds.
        if (changeIds.isEmpty()) {
            return Collections.emptySet();
        }

        return adapters.stream()
                .filter(adapter -> changeIds.contains(adapter.getChangeId()))
                .collect(Collectors.toSet());
    }

    @NotNull
    public Set<String> getCurrentModelChangeSet() {
        return currentModelChangeSet;
    }

    @NotNull
    public List<ModelChangeAdapter> getAdapters() {
        return adapters;
    }
}
