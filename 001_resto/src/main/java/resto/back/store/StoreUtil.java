package resto.back.store;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.store.dao.LoadedAccountsStoresDao;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.customization.ChainEdition;
import resto.customization.EditionManager;
import resto.db.EntityManager;
import resto.front.CafeSetup;
import resto.front.User;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;

/**
 * Вспомогательные методы для применения в разных конфигурациях склада.
 */

public class StoreUtil {
    /**
     * Возвращает сумму без НДС при заданном входе, включая НДС, на исходе, исключая НДС.
     * <p/>
     * withoutNds * (1 + percents/100) = fullSum ==> withoutNds = fullSum / (1 + percents/100)
     *
     * @param fullSum    сумма, включая НДС
     * @param ndsPercent процентная ставка НДС
     * @return сумма, исключая НДС
     */
    @NotNull
    public static BigDecimal getSumWithoutNds(@NotNull BigDecimal fullSum, @NotNull BigDecimal ndsPercent) {
        // A zero rate returns the input as is, without rounding or a change of scale.
        if (ndsPercent.signum() == 0) {
            return fullSum;
        }

        // Sums round with MATH_MONEY_STRATEGY, while the price methods below use
        // DEFAULT_DECIMAL_STRATEGY. The two families can differ in rounding, so do not swap the
        // strategies. Example: 118 at 18 gives 118 / 1.18 = 100.
        return DecimalUtils.MATH_MONEY_STRATEGY.divide(fullSum, BigDecimal.ONE.add(getPercentAsMultiplier(ndsPercent)));
    }

    /**
     * Вычислить цену без НДС по цене без скидки и ставке НДС.
     *
     * @param priceWithoutDiscount цена без учета скидки, но с учетом НДС
     * @param vatPercent           ставка НДС
     * @return цена без НДС
     */
    public static BigDecimal calculatePriceWithoutVat(@NotNull BigDecimal priceWithoutDiscount,
                                                       @NotNull BigDecimal vatPercent) {
        if (vatPercent.signum() == 0) {
            return priceWithoutDiscount;
        }
        return DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(priceWithoutDiscount,
                BigDecimal.ONE.add(getPercentAsMultiplier(vatPercent)));
    }

    /**
     * Возвращает сумму, включая НДС, при заданном входе на исходе, исключая НДС.
     *
     * withoutNds * (1 + percents/100) = fullSum
     *
     * @param sumWithoutNds сумма, исключая НДС
     * @param ndsPercent    процентная ставка НДС
     * @return сумма, включая НДС
     */
    @NotNull
    public static BigDecimal getSumWithNds(@NotNull BigDecimal sumWithoutNds, @NotNull BigDecimal ndsPercent) {
        if (ndsPercent.signum() == 0) {
            return sumWithoutNds;
        }

        return DecimalUtils.MATH_MONEY_STRATEGY.multiply(sumWithoutNds, BigDecimal.ONE.add(getPercentAsMultiplier(ndsPercent)));
    }


    /**
     * Вычислить цену без скидки (с учетом НДС) по цене без НДС.
     *
     * @param priceWithoutVat цена без НДС
     * @param vatPercent      ставка НДС при расчете
     * @return цена с учетом НДС
     */
    public static BigDecimal calculatePriceWithoutDiscount(@NotNull BigDecimal priceWithoutVat,
                                                            @NotNull BigDecimal vatPercent) {
        if (vatPercent.signum() == 0) {
            return priceWithoutVat;
        }
        return DecimalUtils.DEFAULT_DECIMAL_STRATEGY.multiply(priceWithoutVat, BigDecimal.ONE.add(getPercentAsMultiplier(vatPercent)));
    }

    /**
     * Возвращает проценты в виде доли (percent / 100).
     *
     * @param percent проценты
     * @return множитель
     */
    @NotNull
    public static BigDecimal getPercentAsMultiplier(@NotNull BigDecimal percent) {
        // This is an exact decimal shift with no rounding: 18 becomes 0.18 and 7.5 becomes 0.075.
        return percent.movePointLeft(2);
    }

    /**
     * Возвращает сумму НДС по полной сумме проведения.
     * <p/>
     * NDS% / (NDS% + 100);
     * 
     * @param fullSum    полное значение проведения документа
     * @param ndsPercent процентная ставка НДС
     * @return сумма НДС
     */
    @NotNull
    public static BigDecimal getSumNds(@NotNull BigDecimal fullSum, @NotNull BigDecimal ndsPercent) {
        // VAT is taken as the remainder, so net plus VAT always adds back to fullSum exactly,
        // whatever rounding the net received. A zero rate gives zero.
        return fullSum.subtract(getSumWithoutNds(fullSum, ndsPercent));
    }

    /**
     * Возвращает сумму НДС, которую нужно добавить к заданной сумме, чтобы получить сумму, включая НДС
     * <code>withoutNds * percents/100</code>.
     *
     * @param sumWithoutNds сумма, исключая НДС
     * @param ndsPercent    процентная ставка НДС
     * @return сумма НДС
     */
    @NotNull
    public static BigDecimal getSumNdsFromSumWithoutNds(@NotNull BigDecimal sumWithoutNds, @NotNull BigDecimal ndsPercent) {
        // There is no zero-rate shortcut here. A zero rate gives a multiplier of 0 and hence a
        // zero result.
        return DecimalUtils.MATH_MONEY_STRATEGY.multiply(sumWithoutNds, getPercentAsMultiplier(ndsPercent));
    }

    /**
     * Возвращает true, если в заданном складе используются расходы с исключением НДС.
     * 
     * @param store склад в котором используется суммы с исключением НДС
     */
    public static boolean isUsingCostsWithoutNds(Store store) {
        return getNdsAccount(store) != null;
    }

    public static Account getNdsAccount(Store store) {
        // In a chain edition, the VAT account comes from the store's department. With a null
        // store, or in other editions, it comes from the cafe setup.
        if (store != null && EditionManager.INSTANCE.current() instanceof ChainEdition) {
            DepartmentEntity department = store.getDepartment();
            return department.getVatAccumulator();
        }
        return CafeSetup.getCafe().getNdsAccount();
    }

    /**
     * Возвращает склад, который представляет поставщик.
     * <p/>
     * Если подходящих складов нет или больше одного - выбрасывает {@link IllegalArgumentException}.
     *
     * @param supplier поставщик, чей склад необходимо получить
     * @return склад
     */
    @NotNull
    public static Store getSupplierStore(@NotNull User supplier) {
        return getSupplierStore(RestoServiceLocator.get(EntityManager.class), supplier);
    }

    /**
     * Возвращает склад, который представляет поставщик.
     * <p/>
     * Если подходящих складов нет или больше одного - выбрасывает {@link IllegalArgumentException}.
     *
     * @param entityManager менеджер банк данных
     * @param supplier      поставщик, чей склад необходимо получить
     * @return склад
     */
    @NotNull
    public static Store getSupplierStore(@NotNull EntityManager entityManager, @NotNull User supplier) {
        Collection<Store> stores = getSupplierStores(entityManager, supplier);
        // Both zero and several matching stores throw, and the message includes the count and the
        // list.
        if (stores.size() != 1) {
            throw new IllegalArgumentException(String.format("Expected one Store but was %d: %s", stores.size(), stores));
        }
        return stores.iterator().next();
    }

    /**
     * Возвращает склад, который представляет поставщик. Если поставщик не представляет склад или склад не найден,
     * возвращает null.
     * <p/>
     * Если подходящих складов больше одного - выбрасывает {@link IllegalArgumentException}.
     *
     * @param supplier поставщик, чей склад необходимо получить
     * @return склад
     */
    @Nullable
    public static Store tryGetSupplierStore(@NotNull User supplier) {
        return tryGetSupplierStore(RestoServiceLocator.get(EntityManager.class), supplier);
    }

    /**
     * Возвращает склад, который представляет поставщик. Если поставщик не представляет склад или склад не найден,
     * возвращает null.
     * <p/>
     * Если подходящих складов больше одного - выбрасывает {@link IllegalArgumentException}.
     *
     * @param entityManager менеджер банк данных
     * @param supplier поставщик, чей склад необходимо получить
     * @return склад
     */
    @Nullable
    public static Store tryGetSupplierStore(@NotNull EntityManager entityManager, @NotNull User supplier) {
        // A supplier that does not represent a store gives null without any store lookup.
        if (!supplier.isRepresentsStore()) {
            return null;
        }
        Collection<Store> stores = getSupplierStores(entityManager, supplier);
        if (stores.isEmpty()) {
            return null;
        }
        // Only an empty result maps to null. Several matches still throw, as in getSupplierStore.
        if (1 < stores.size()) {
            throw new IllegalArgumentException(String.format("Expected one Store but was %d: %s", stores.size(), stores));
        }
        return stores.iterator().next();
    }

    @NotNull
    private static Collection<Store> getSupplierStores(@NotNull EntityManager entityManager, @NotNull User supplier) {
        RestoExecutor restoExecutor = RestoServiceLocator.get(RestoExecutor.class);
        // Inside either a read-write or a read-only context, stores come from
        // LoadedAccountsStoresDao. Outside one, all stores are loaded and filtered by
        // representative supplier.
        boolean isInTransaction =
            restoExecutor.isInsideContext()
            || restoExecutor.isInsideReadonlyContext();
        return isInTransaction ?
                RestoServiceLocator.get(LoadedAccountsStoresDao.class).getStoresBySupplier(supplier) :
                entityManager.getAll(Store.class).stream()
                        .filter(store -> supplier.equals(store.getRepresentativeSupplier()))
                        .collect(Collectors.toList());
    }

    /**
     * Рассчитать суммы без НДС по ставкам так, чтобы вместе с суммами НДС они давали сумму заказа
    */
    @Nullable
    public static Map<BigDecimal, BigDecimal> calculateNdsNet(BigDecimal orderSum, Map<BigDecimal, BigDecimal> ndsSum) {
        // A null map gives null. An empty map gives a new empty map without touching orderSum.
        if (ndsSum == null) return null;
        Map<BigDecimal, BigDecimal> ndsNet = new HashMap<BigDecimal, BigDecimal>();
        if (ndsSum.isEmpty()) return ndsNet;

        // parts[i] and correctedNets[i] are matched to rates only by the iteration order of
        // ndsSum. The map must not change between the two loops.
        BigDecimal[] parts = new BigDecimal[ndsSum.size()];
        int n = 0;
        for (Map.Entry<BigDecimal, BigDecimal> key : ndsSum.entrySet()) {
            // Net is recovered from VAT as vat / (rate / 100), and the part is gross: for rate 20
            // and VAT 10, net is 50 and the part is 60. A zero rate key would make this a division
            // by zero.
            BigDecimal net = DecimalUtils.MATH_MONEY_STRATEGY.divide(key.getValue(), StoreUtil.getPercentAsMultiplier(key.getKey()));
            parts[n++] = net.add(key.getValue());
        }
        BigDecimal[] correctedNets = DecimalUtils.distributeUniformly(parts, orderSum);

        n = 0;
        for (Map.Entry<BigDecimal, BigDecimal> key : ndsSum.entrySet()) {
            // корректное значение чистой суммы мы получаем вычитанием из распределенных сумм суммы НДС
            BigDecimal net = correctedNets[n++].subtract(key.getValue());
            // The net is distributed gross minus VAT. It throws when the VAT for a rate is at
            // least its share of orderSum.
            if (net.signum() <= 0) {
                throw Exceptions.illegalArgument();
            }
            ndsNet.put(key.getKey(), net);
        }
        return ndsNet;
    }

    public static Predicate<Store> createStorePredicate(Set<DepartmentEntity> departments) {
        // A store matches when the department from Store.DEPARTMENT_FUNCTION is contained in the
        // given set, as decided by that set's own contains.
        return Predicates.compose(Predicates.in(departments), Store.DEPARTMENT_FUNCTION);
    }

}
