package resto.back.store.pricelist;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;

/** The independent price lists, held by the entity manager; a list is in effect from dateFrom to dateTo. */
public class IndependentPriceListTable {
    /** The lists of the key (all keys are one: the lists form one series), earliest first. */
    @NotNull
    public Collection<IndependentPriceList> getAll(@NotNull IndependentPriceListKey key) {
        return RestoServiceLocator.get(EntityManager.class).getAll(IndependentPriceList.class).stream()
                .sorted(Comparator.comparing(IndependentPriceList::getDateFrom))
                .collect(Collectors.toList());
    }

    /** The list in effect at the date (the latest starting one, if they overlap); null if none. */
    @Nullable
    public IndependentPriceList getByDate(@NotNull IndependentPriceListKey key, @NotNull Date date) {
        return getAll(key).stream()
                .filter(list -> !list.getDateFrom().after(date) && list.getDateTo().after(date))
                .max(Comparator.comparing(IndependentPriceList::getDateFrom))
                .orElse(null);
    }

    /** Deletes the list; a missing one is an error only when {@code failIfAbsent}. */
    public void deleteItem(@NotNull Guid id, boolean failIfAbsent) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        IndependentPriceList list = em.get(IndependentPriceList.class, id);
        if (list == null) {
            if (failIfAbsent) {
                throw RestoException.format("Cannot delete price list %s: no such list", id);
            }
            return;
        }
        em.deleteAll(Collections.singleton(list));
    }
}
