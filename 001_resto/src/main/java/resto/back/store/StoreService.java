package resto.back.store;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.dao.TransactionsDao;
import resto.back.store.balance.StoresProductsBalance;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;

/** Store balances and the use of products in assembly charts. */
public final class StoreService {
    private StoreService() {
    }

    /** The amounts and sums of the products in the stores at the moment (null: all stores, all products). */
    @NotNull
    public static StoresProductsBalance getStoresProductsBalanceForStoresProducts(@NotNull Date date, @Nullable Set<Store> stores,
                                                                                  @Nullable Set<Product> products) {
        TransactionsDao dao = RestoServiceLocator.get(TransactionsDao.class);
        return new StoresProductsBalance(date, dao.getTotalDetailedAmountByStoresProducts(date, stores, products),
                dao.getTotalDetailedSumByStoresProducts(date, stores, products));
    }

    /**
     * The products whose assembly chart in effect at the date uses one of the products (in the
     * department, when one is given).
     */
    @NotNull
    public static Collection<Product> getProductUsages(@NotNull Date date, @NotNull Collection<Product> products,
                                                       @Nullable DepartmentEntity department) {
        Set<Product> usages = new LinkedHashSet<>();
        for (Product candidate : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(Product.class)) {
            AssemblyChart chart = AssemblyChartTable.getInstance().getByDate(candidate, date);
            if (chart != null && chart.getItems().stream().anyMatch(item -> products.contains(item.getProduct())
                    && (department == null || item.getDepartmentPredicate().isSatisfiedBy(department)))) {
                usages.add(candidate);
            }
        }
        return usages;
    }
}
