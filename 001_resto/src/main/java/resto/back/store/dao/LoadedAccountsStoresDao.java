/*
 * Keeps two in-memory lookups over entities held by the entity manager: accounts by their runtime
 * class and code, and stores by their representative supplier. The constructor registers both
 * indexed views with the manager, and the query methods only read from those views.
 */
package resto.back.store.dao;

import com.google.common.base.Predicates;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.Account;
import resto.back.store.Store;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.front.User;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.utils.Pair;

public class LoadedAccountsStoresDao {

    /**
     * The key is the pair (runtime class, code) built by pairOfClassAndCode, so one code can map
     * to several entities. A Store and an account of another class with the same code land under
     * different keys.
     */
    private final DefaultIndexedView<Account,Pair<Class<? extends Account>,String>,String,Guid> indexByCode =
            new DefaultIndexedView<>("Account_pairClassCode",
                    LoadedAccountsStoresDao::pairOfClassAndCode,
                    IndexHashingStrategy.EQUALITY, Predicates.alwaysTrue(),
                    Entity.FUNCTION_ID, Ordering.natural(),
                    LocalizableNamePersistedEntity.FUNCTION_NAME, Ordering.natural());

    /**
     * Only stores whose representative supplier is non-null pass the filter, so
     * getStoresBySupplier never returns a store without one.
     */
    private final DefaultIndexedView<Store,User,Guid,Guid> storeByRepresentativeSupplier =
            new DefaultIndexedView<>("Store_representativeSupplier",
                    LoadedAccountsStoresDao::representativeSupplierOf,
                    IndexHashingStrategy.EQUALITY, LoadedAccountsStoresDao::hasRepresentativeSupplier,
                    Entity.FUNCTION_ID, Ordering.<Guid>natural(), Entity.FUNCTION_ID, Ordering.<Guid>natural());

    public LoadedAccountsStoresDao(AbstractMemoryEntityManager entityMgr) {
        entityMgr.addIndexedView(Account.class, indexByCode);
        entityMgr.addIndexedView(Store.class, storeByRepresentativeSupplier);
    }

    public Set<Store> getStoresByCode(String code) {
        Collection<? extends Account> stores = indexByCode.getAll(Pair.<Class<? extends Account>, String>create(Store.class, code));

        // The cast relies on the key's class part: entries under (Store.class, code) were indexed
        // from entities whose getClass() is Store. The result is a new set, so callers may change
        // it.
        return new HashSet<>((Collection<Store>) stores);
    }

    public Set<Account> getAccountsByCode(String code) {
        // Matches only entities whose runtime class is exactly Account, because the key uses
        // getClass() and not the declared type.
        Collection<Account> accounts = indexByCode.getAll(Pair.<Class<? extends Account>, String>create(Account.class, code));

        return new HashSet<>(accounts);
    }

    @NotNull
    public Collection<Store> getStoresBySupplier(@NotNull User supplier) {
        return storeByRepresentativeSupplier.getAll(supplier);
    }

    private static boolean hasRepresentativeSupplier(Store store) {
        return store.getRepresentativeSupplier() != null;
    }

    private static User representativeSupplierOf(Store store) {
        return store.getRepresentativeSupplier();
    }

    private static Pair pairOfClassAndCode(Account account) {
        return Pair.<Class<? extends Account>, String>create(account.getClass(), account.getCode());
    }

}
