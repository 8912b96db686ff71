/*
 * Holds a change id and a type-to-predicate map, returns the id from getChangeId, and delegates
 * the downgrade of an EntitiesUpdate node to the shared helper of the base interface.
 */
package resto.back.compatibility;

import java.util.Map;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;

/**
 * Даунгрейдящий адаптер, отфильтровывающий записи перечисленных типов в EntitiesUpdate ноде.
 */
public abstract class DowngradableRawEntitiesUpdateFilter implements BaseDowngradableRawEntitiesUpdateFilter {

    @NotNull
    private final String changeId;
    @NotNull
    protected final Map<String, Predicate<XMLValue>> filteredClassesAndPredicates;

    protected DowngradableRawEntitiesUpdateFilter(@NotNull final String changeId,
                                                  @NotNull final Map<String, Predicate<XMLValue>> filteredClassesAndPredicates) {
        this.filteredClassesAndPredicates = filteredClassesAndPredicates;
        this.changeId = changeId;
    }

    @Override
    public boolean downgrade(@NotNull final XMLValue entitiesUpdate) {
        // The stored map goes to the helper as is, so its keys decide which types are filtered,
        // and the result is true only when at least one item was removed.
        return Helper.downgrade(entitiesUpdate, filteredClassesAndPredicates);
    }

    @NotNull
    @Override
    public String getChangeId() {
        return changeId;
    }
}
