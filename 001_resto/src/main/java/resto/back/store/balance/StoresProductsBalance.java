/*
 * Groups per-store, per-product quantities and costs into one StoreBalance per store, stamped with
 * a moment in time. The constructor does all the work. It walks every store/product pair found in
 * either input map and writes that pair's amount and sum into its store's balance. The getters
 * then only read the resulting map.
 */
package resto.back.store.balance;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.StoreBalance;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.DateUtils;
import resto.utils.collect.AmountMap;

/**
* Класс для хранения остатков и стоимости продуктов на складах.
* У каждого склада список продуктов и их остатков (кол-во и стоимость).
*/
@DataClass
public class StoresProductsBalance {

    @NotNull
    private Date timestamp;

    @javax.validation.constraints.NotNull
    @NotNull
    private Map<Store, StoreBalance> balances = Maps.newHashMap();

    @ConstructorWithoutArgs(publicInSharp = true)
    protected StoresProductsBalance() {
    }

    /**
     * A pair present in only one of the maps still gets an entry, with whatever AmountMap returns
     * for the missing side. Example: the pairs (S1,P1), (S1,P2) and (S2,P1) yield two StoreBalance
     * objects, S1 holding two products and S2 one.
     */
    public StoresProductsBalance(@NotNull Date timestamp, @NotNull AmountMap<StoreProductPair, BigDecimal> amountMap, @NotNull AmountMap<StoreProductPair, BigDecimal> sumMap) {
        this.timestamp = DateUtils.copyDate(timestamp);
        Set<StoreProductPair> storeProductPairs = Sets.union(amountMap.getKeys(), sumMap.getKeys());
        for (StoreProductPair p : storeProductPairs) {
            Store store = p.getStore();
            Product product = p.getProduct();
            BigDecimal amount = amountMap.getAmount(p);
            BigDecimal sum = sumMap.getAmount(p);

            // The store's balance is created once, on its first pair, so later pairs for the same
            // store add products to it instead of replacing it.
            if (!balances.containsKey(store)) {
                balances.put(store, new StoreBalance(store));
            }

            balances.get(store).setAmount(product, amount);
            balances.get(store).setSum(product, sum);
        }
    }

    @NotNull
    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * Returns null for a store that had no pair in either map.
     */
    @Nullable
    public StoreBalance getBalance(Store store) {
        return balances.get(store);
    }

    @NotNull
    public Collection<Store> getStores() {
        // Read-only view of the stores that had at least one pair; callers cannot add or remove
        // stores through it.
        return Collections.unmodifiableCollection(balances.keySet());
    }

}
