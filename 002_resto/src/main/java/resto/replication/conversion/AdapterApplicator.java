package resto.replication.conversion;

import com.google.common.collect.ListMultimap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.upgrade.XMLValue;

/** Applies one direction (upgrade or downgrade) of the adapters registered for a type, in their order. */
public class AdapterApplicator {

    @NotNull
    private final BiPredicate<ModelChangeAdapter, XMLValue> conversion;
    @NotNull
    private final ListMultimap<String, ModelChangeAdapter> adaptersByType;

    public AdapterApplicator(@NotNull BiPredicate<ModelChangeAdapter, XMLValue> conversion,
                             @NotNull ListMultimap<String, ModelChangeAdapter> adaptersByType) {
        this.conversion = conversion;
        this.adaptersByType = adaptersByType;
    }

    /**
     * Runs every adapter of the type whose change the peer lacks; a null set means the peer knows
     * no change at all.
     *
     * @return change id -> whether that adapter changed the XML, in the order applied
     */
    @NotNull
    public Map<String, Boolean> apply(@NotNull XMLValue xml, @NotNull String type, @Nullable Set<String> peerModelChanges) {
        Map<String, Boolean> applied = new LinkedHashMap<>();
        for (ModelChangeAdapter adapter : adaptersByType.get(type)) {
            if (peerModelChanges == null || !peerModelChanges.contains(adapter.getChangeId())) {
                applied.put(adapter.getChangeId(), conversion.test(adapter, xml));
            }
        }
        return applied;
    }
}
