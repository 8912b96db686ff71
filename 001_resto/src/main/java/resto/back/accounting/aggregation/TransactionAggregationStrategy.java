/*
 * Turns the rows of a grouped query over one transaction side into a balance or turnover result. A
 * result starts from newResult(), the strategy's projections are appended for a side, and each
 * returned row is passed to add() with that same side. add() looks columns up by the typed
 * projections appendProjections added, so the two must stay in step. The constants give totals,
 * maps keyed by account, user, product, store or pairs, and a combined amount-and-sum map. In
 * every strategy, value() makes from-side rows negative.
 */
package resto.back.accounting.aggregation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransaction.Part;
import resto.back.accounting.dao.AccountDepartmentCounteragentKey;
import resto.back.reports.AccountCounteragentPair;
import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.recompute.ProductValue;
import resto.chain.corporation.DepartmentEntity;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.Property;
import resto.front.User;
import resto.utils.DecimalUtils;
import resto.utils.collect.AmountMap;
import resto.utils.math.Decimal;

/**
 * How the transaction sides selected for a balance or turnover add up into a result: which
 * columns of a side are grouped and summed, and how each grouped row adds to the result. A row
 * of the {@code from} side adds its values negated.
 */
public abstract class TransactionAggregationStrategy<TResult> {
    /**
     * The sum is a column of the whole transaction, so the side argument is ignored.
     */
    private static final Function<Part, ComparableProperty<Decimal>> SUM = side -> AccountingTransaction.SUM;
    /**
     * Amounts are per side, read from the side's own amount column.
     */
    private static final Function<Part, ComparableProperty<Decimal>> AMOUNT = Part::getAmount;

    /**
     * BigDecimal is immutable, so callers must keep the value add() returns for the running total.
     */
    public static final TransactionAggregationStrategy<BigDecimal> SUM_TOTAL = new Total(SUM);
    public static final TransactionAggregationStrategy<BigDecimal> AMOUNT_TOTAL = new Total(AMOUNT);

    /**
     * Each Grouped constant pairs a list of group columns with a key function that casts the row
     * values in that same order; changing one without the other breaks the casts.
     */
    public static final TransactionAggregationStrategy<AmountMap<Account, BigDecimal>> SUM_BY_ACCOUNT =
            new Grouped<>(SUM, side -> List.of(side.getAccount()), key -> (Account) key.get(0));
    public static final TransactionAggregationStrategy<AmountMap<User, BigDecimal>> SUM_BY_USER =
            new Grouped<>(SUM, side -> List.of(side.getCounteragent()), key -> (User) key.get(0));
    public static final TransactionAggregationStrategy<AmountMap<AccountCounteragentPair, BigDecimal>> SUM_BY_ACCOUNT_USER =
            new Grouped<>(SUM, side -> List.of(side.getAccount(), side.getCounteragent()),
                    key -> new AccountCounteragentPair((Account) key.get(0), (User) key.get(1)));
    /**
     * The department column belongs to the whole transaction, not to a side, so the from and to
     * sides group by the same department.
     */
    public static final TransactionAggregationStrategy<AmountMap<AccountDepartmentCounteragentKey, BigDecimal>> SUM_BY_DEPARTMENT_ACCOUNT_USER =
            new Grouped<>(SUM, side -> List.of(side.getAccount(), AccountingTransaction.DEPARTMENT, side.getCounteragent()),
                    key -> new AccountDepartmentCounteragentKey((Account) key.get(0), (DepartmentEntity) key.get(1),
                            (User) key.get(2)));
    public static final TransactionAggregationStrategy<AmountMap<Product, BigDecimal>> SUM_BY_PRODUCT =
            new Grouped<>(SUM, side -> List.of(side.getProduct()), key -> (Product) key.get(0));
    public static final TransactionAggregationStrategy<AmountMap<Product, BigDecimal>> AMOUNT_BY_PRODUCT =
            new Grouped<>(AMOUNT, side -> List.of(side.getProduct()), key -> (Product) key.get(0));
    /**
     * These group by the account column but cast it to Store, so they expect every selected
     * account to be a Store.
     */
    public static final TransactionAggregationStrategy<AmountMap<Store, BigDecimal>> SUM_BY_STORE =
            new Grouped<>(SUM, side -> List.of(side.getAccount()), key -> (Store) key.get(0));
    public static final TransactionAggregationStrategy<AmountMap<Store, BigDecimal>> AMOUNT_BY_STORE =
            new Grouped<>(AMOUNT, side -> List.of(side.getAccount()), key -> (Store) key.get(0));
    public static final TransactionAggregationStrategy<AmountMap<StoreProductPair, BigDecimal>> SUM_BY_STORE_PRODUCT =
            new Grouped<>(SUM, side -> List.of(side.getAccount(), side.getProduct()), TransactionAggregationStrategy::storeProduct);
    public static final TransactionAggregationStrategy<AmountMap<StoreProductPair, BigDecimal>> AMOUNT_BY_STORE_PRODUCT =
            new Grouped<>(AMOUNT, side -> List.of(side.getAccount(), side.getProduct()), TransactionAggregationStrategy::storeProduct);

    /** Amount and sum of each store and product together. */
    public static final TransactionAggregationStrategy<AmountMap<StoreProductPair, ProductValue>> PRODUCT_VALUE_BY_STORE_PRODUCT =
            new TransactionAggregationStrategy<>() {
                // Zero is (sum 0, amount 0), and addition works on sums and amounts separately,
                // e.g. (10, 2) + (5, 1) = (15, 3).
                private final AmountMap.VectorSpace<ProductValue> space = new AmountMap.VectorSpace<>() {
                    @NotNull
                    @Override
                    public ProductValue zero() {
                        return new ProductValue(BigDecimal.ZERO, BigDecimal.ZERO);
                    }

                    @NotNull
                    @Override
                    public ProductValue add(@NotNull ProductValue first, @NotNull ProductValue second) {
                        return new ProductValue(first.getSum().add(second.getSum()), first.getAmount().add(second.getAmount()));
                    }
                };

                @Override
                public AmountMap<StoreProductPair, ProductValue> newResult() {
                    return AmountMap.newInstance(space);
                }

                @Override
                public void appendProjections(ProjectionBuilder builder, Part side) {
                    // Columns are the account, the product, the transaction sum and the side's
                    // amount; add() finds them through the same typed projections.
                    builder.append(side.getAccount().typedGroupValue()).append(side.getProduct().typedGroupValue())
                            .append(AccountingTransaction.SUM.typedSum()).append(side.getAmount().typedSum());
                }

                @Override
                public AmountMap<StoreProductPair, ProductValue> add(AmountMap<StoreProductPair, ProductValue> result,
                        CriteriaResult row, Part side, boolean from) {
                    // A from-side row adds both values negated: 100 for 4 units leaving a store
                    // adds (-100, -4) under that store and product.
                    result.add(storeProduct(Arrays.asList(row.get(side.getAccount().typedGroupValue()),
                                    row.get(side.getProduct().typedGroupValue()))),
                            new ProductValue(value(row, AccountingTransaction.SUM, from), value(row, side.getAmount(), from)));
                    return result;
                }
            };

    /** An empty result, to which the rows of both sides are added. */
    public abstract TResult newResult();

    /** The grouping columns and sums of a side. */
    public abstract void appendProjections(ProjectionBuilder builder, Part side);

    /** Adds one grouped row of a side to the result; returns the result. */
    public abstract TResult add(TResult result, CriteriaResult row, Part side, boolean from);

    /** The summed value of the row, negated for the {@code from} side. */
    protected static BigDecimal value(CriteriaResult row, ComparableProperty<Decimal> property, boolean from) {
        // The row is read through the same typed sum projection that appendProjections appended. A
        // from-side value of 25 comes back as -25, and a to-side 25 stays 25.
        BigDecimal value = DecimalUtils.guardNulls(row.get(property.typedSum())).toBigDecimal();
        return from ? value.negate() : value;
    }

    /**
     * Casts the two grouping values in account, product order, so the key list must be built in
     * that order.
     */
    private static StoreProductPair storeProduct(List<?> key) {
        return new StoreProductPair((Store) key.get(0), (Product) key.get(1));
    }

    /**
     * One summed column and no grouping, so each side's query yields one aggregate row.
     */
    private static final class Total extends TransactionAggregationStrategy<BigDecimal> {
        private final Function<Part, ComparableProperty<Decimal>> valueProperty;

        private Total(Function<Part, ComparableProperty<Decimal>> valueProperty) {
            this.valueProperty = valueProperty;
        }

        @Override
        public BigDecimal newResult() {
            return BigDecimal.ZERO;
        }

        @Override
        public void appendProjections(ProjectionBuilder builder, Part side) {
            builder.append(valueProperty.apply(side).typedSum());
        }

        @Override
        public BigDecimal add(BigDecimal result, CriteriaResult row, Part side, boolean from) {
            // Example: a to-side row of 150 then a from-side row of 40 give 0 + 150 - 40 = 110.
            return result.add(value(row, valueProperty.apply(side), from));
        }
    }

    /** Sums of one value by the values of some grouping columns, turned into a key. */
    static class Grouped<K> extends TransactionAggregationStrategy<AmountMap<K, BigDecimal>> {
        private final Function<Part, ComparableProperty<Decimal>> valueProperty;
        private final Function<Part, List<Property<?>>> groupProperties;
        /**
         * Turns the row's group values, in the order groupProperties lists them, into the map key.
         */
        private final Function<List<Object>, K> keyFunction;

        Grouped(Function<Part, ComparableProperty<Decimal>> valueProperty, Function<Part, List<Property<?>>> groupProperties,
                Function<List<Object>, K> keyFunction) {
            this.valueProperty = valueProperty;
            this.groupProperties = groupProperties;
            this.keyFunction = keyFunction;
        }

        @Override
        public AmountMap<K, BigDecimal> newResult() {
            return AmountMap.newInstance();
        }

        @Override
        public void appendProjections(ProjectionBuilder builder, Part side) {
            // Group columns come first, then the sum. add() calls groupProperties again, so it
            // must return the same columns for the same side.
            groupProperties.apply(side).forEach(property -> builder.append(property.typedGroupValue()));
            builder.append(valueProperty.apply(side).typedSum());
        }

        @Override
        public AmountMap<K, BigDecimal> add(AmountMap<K, BigDecimal> result, CriteriaResult row, Part side, boolean from) {
            List<Object> key = new ArrayList<>();
            // The key list follows groupProperties order, which is the order the key function's
            // casts assume.
            groupProperties.apply(side).forEach(property -> key.add(row.get(property.typedGroupValue())));
            result.add(keyFunction.apply(key), value(row, valueProperty.apply(side), from));
            return result;
        }
    }
}
