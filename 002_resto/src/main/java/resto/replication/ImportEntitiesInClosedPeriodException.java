package resto.replication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.sales.ItemSaleEvent;
import resto.db.CachedEntity;
import resto.utils.Pair;

/**
 * An import would write entities dated in the closed period. It may only go on if none of them is
 * already in the database (then they are new, not changes of closed data); sales events with
 * discounts then also get their stored discounts deleted.
 */
public class ImportEntitiesInClosedPeriodException extends RestoException {

    /** How many entities the user is shown. */
    private static final int MAX_SHOWN = 20;

    @NotNull
    private final Collection<CachedEntity> dbMightContainInClosedPeriod;
    @NotNull
    private final Collection<ItemSaleEvent> iseWithDiscounts;

    public ImportEntitiesInClosedPeriodException(@NotNull Collection<CachedEntity> dbMightContainInClosedPeriod,
                                                 @NotNull Collection<ItemSaleEvent> iseWithDiscounts) {
        super(String.format("Import of %d entities in closed period (%d sales events with discounts)",
                dbMightContainInClosedPeriod.size(), iseWithDiscounts.size()));
        this.dbMightContainInClosedPeriod = new ArrayList<>(dbMightContainInClosedPeriod);
        this.iseWithDiscounts = new ArrayList<>(iseWithDiscounts);
    }

    /** The imported entities of the closed period that the database might already hold. */
    @NotNull
    public Collection<CachedEntity> getDbMightContainInClosedPeriod() {
        return dbMightContainInClosedPeriod;
    }

    @NotNull
    public Collection<ItemSaleEvent> getIseWithDiscounts() {
        return iseWithDiscounts;
    }

    /**
     * @param importingExisting imported entity -> its stored state (null if it failed to load)
     * @return the list for the user (the stored entities, at most {@value #MAX_SHOWN}) and the
     * full list for the log
     */
    @NotNull
    public static Pair<String, String> buildMessagePair(@NotNull Map<CachedEntity, CachedEntity> importingExisting) {
        List<String> shown = importingExisting.entrySet().stream()
                .limit(MAX_SHOWN)
                .map(entry -> String.valueOf(entry.getValue() != null ? entry.getValue() : entry.getKey()))
                .collect(Collectors.toList());
        if (importingExisting.size() > MAX_SHOWN) {
            shown.add(String.format("... (%d)", importingExisting.size()));
        }
        String logs = importingExisting.entrySet().stream()
                .map(entry -> String.format("%s[%s]: importing %s, stored %s", entry.getKey().getClass().getSimpleName(),
                        entry.getKey().getId(), entry.getKey(), describe(entry.getValue())))
                .collect(Collectors.joining("\n"));
        return Pair.create(String.join("\n", shown), logs);
    }

    @NotNull
    private static String describe(@Nullable CachedEntity stored) {
        return stored == null ? "(failed to load)" : stored.toString();
    }
}
