/*
 * Downgrade adapter for OlapReportSetting entities: when a TRANSACTIONS report is converted to the
 * older model, filter values that name the transaction types given to the constructor are removed,
 * since that model lacks those types. Subclasses only supply the change id and the types.
 * downgrade walks the filters map, sends the two transaction-type keys through downgradeFilter
 * with a key-specific predicate, copies every other entry unchanged and then replaces the map.
 * upgrade changes nothing.
 */
package resto.back.reports.olap.compatibility;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.accounting.TransactionType;
import resto.back.reports.olap.OlapReports;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * ModelChangeAdapter, убирающий настройку фильтра по новым типам транзакций в настройках Olap-отчёта "Проводки",
 * если в версии до обновления не было такого типа проводок.
 */
public abstract class OlapReportSettingsNewTransactionTypeAdapter implements ModelChangeAdapter {

    /**
     * Both directions apply to the same single entity class.
     */
    private static final Set<String> CLASSES = Collections.singleton("OlapReportSetting");

    /**
     * Put in front of a type name to build the resource id that "TransactionType.Code" filter
     * values carry in resId.
     */
    private static final String RESOURCE_NAME_PREFIX = "TRANSACTIONTYPE_SHORTNAME_";

    @NotNull
    private final String changeId;

    @NotNull
    private final Set<String> types;

    protected OlapReportSettingsNewTransactionTypeAdapter(@NotNull final String changeId,
                                                          @NotNull final TransactionType... types) {
        this.changeId = changeId;
        // Stored as enum names because filter values are compared as strings; duplicate types
        // collapse in the set.
        this.types = Arrays.stream(types).map(Enum::name).collect(Collectors.toSet());
    }

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return CLASSES;
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return CLASSES;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // Nothing is rewritten on upgrade, because the newer model already knows every type, so
        // false reports no change.
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        XMLValue reportTypeProperty = entity.tryGetProperty("reportType");
        XMLValue filtersProperty = entity.tryGetProperty("filters");

        // Only settings of the TRANSACTIONS report can hold transaction-type filters; a missing,
        // null or different report type leaves the entity unchanged.
        if (reportTypeProperty == null || reportTypeProperty.isNull() ||
                !OlapReports.TRANSACTIONS.name().equals(reportTypeProperty.getStringValue())) {
            return false;
        }

        // фильтры по типам проводок бывают по "TransactionType" и по "TransactionType.Code"
        if (filtersProperty == null || filtersProperty.isNull()) {
            return false;
        }

        boolean changed = false;

        // Rebuilt from scratch: an entry that downgradeFilter drops is simply never put here.
        Map<XMLValue, XMLValue> downgradedFilters = new HashMap<>();
        for (Map.Entry<XMLValue, XMLValue> f : filtersProperty.getMapValue().entrySet()) {
            // An entry with a null key or value can't be classified, so it is carried over
            // unchanged.
            if (f.getKey() == null || f.getKey().isNull() || f.getValue() == null || f.getValue().isNull()) {
                downgradedFilters.put(f.getKey(), f.getValue());
            } else if ("TransactionType".equals(f.getKey().getStringValue())) {
                if (downgradeFilter(downgradedFilters, f,
                        t -> !this.types.contains(t.getStringValue()))) {
                    changed = true;
                }
            } else if ("TransactionType.Code".equals(f.getKey().getStringValue())) {
                if (downgradeFilter(downgradedFilters, f,
                        r -> {
                            // Code values are matched by their resId: a missing or null resId is
                            // kept, and with TIPS among the types a resId of
                            // "TRANSACTIONTYPE_SHORTNAME_TIPS" is dropped.
                            XMLValue resIdProperty = r.tryGetProperty("resId");
                            if (resIdProperty == null || resIdProperty.isNull() || resIdProperty.getStringValue() == null) {
                                return true;
                            }
                            return this.types.stream().noneMatch(type -> resIdProperty.getStringValue()
                                    .equals(RESOURCE_NAME_PREFIX + type));
                        })) {
                    changed = true;
                }
            } else {
                downgradedFilters.put(f.getKey(), f.getValue());
            }
        }
        // Written back even when nothing changed; only the return value tells the caller whether
        // the entity now differs.
        filtersProperty.setMapValue(downgradedFilters);

        return changed;
    }

    /**
     * Adds the filter, trimmed if needed, to downgradedFilters unless it has to be dropped, and
     * returns true if any value was removed or the whole filter was discarded. Any criteria class
     * other than the three handled here throws, which aborts the downgrade.
     */
    private static boolean downgradeFilter(@NotNull Map<XMLValue, XMLValue> downgradedFilters,
                                           @NotNull Map.Entry<XMLValue, XMLValue> filter,
                                           @NotNull Predicate<XMLValue> permittedValuePredicate) {
        boolean changed = false;

        String filterType = filter.getValue().getConcreteClassName();
        switch (filterType) {
            case "FilterIncludeValuesCriteria":
            case "FilterExcludeValuesCriteria":
                // Include и Exclude хранят значения одинаково: из списка убираются недопустимые значения
                XMLValue filterValuesProperty = filter.getValue().tryGetProperty("values");
                if (filterValuesProperty != null && !filterValuesProperty.isNull()) {
                    List<XMLValue> values = filterValuesProperty.getCollectionValue();
                    List<XMLValue> filteredValues = values.stream()
                            .filter(permittedValuePredicate).collect(Collectors.toList());

                    // Removal is detected by comparing sizes; if every value is removed, the
                    // filter stays with an empty list.
                    if (filteredValues.size() != values.size()) {
                        changed = true;
                        filterValuesProperty.setCollectionValue(filteredValues);
                    }
                }

                downgradedFilters.put(filter.getKey(), filter.getValue());

                break;
            case "FilterSingleValueCriteria":
                // фильтр с недопустимым значением отбрасывается целиком
                XMLValue filterValueProperty = filter.getValue().tryGetProperty("value");
                // A missing value property passes through unchanged; only a value that is present
                // and rejected by the predicate drops the whole filter.
                if (filterValueProperty != null && !permittedValuePredicate.test(filterValueProperty)) {
                    changed = true;
                } else {
                    downgradedFilters.put(filter.getKey(), filter.getValue());
                }

                break;
            default:
                throw RestoException.format("Unexpected filter type: %s", filterType);
        }

        return changed;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return changeId;
    }
}
