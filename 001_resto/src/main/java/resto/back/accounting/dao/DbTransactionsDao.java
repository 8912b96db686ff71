/*
 * Reads and aggregates accounting transactions directly from the database through Hibernate
 * criteria and HQL. Range selections build a criterion that matches a transaction when either its
 * from side or its to side qualifies. They then test each side again in memory and emit one
 * wrapper per matching side, sorted by date. Balances and grouped totals turn filters into
 * AccountingTransactionSpecification lambdas and hand them, with an aggregation strategy, to
 * AccountingBalanceSelector, switching to in-memory filtering when store or product lists would
 * exceed the configured query parameter limit. Lookups by document, order, session and event ids
 * and two bulk deletes complete the class.
 */
package resto.back.accounting.dao;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

import resto.RestoProperties;
import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransaction.Part;
import resto.back.accounting.AccountingTransaction.PartType;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.AccountingTransactionSpecification;
import resto.back.accounting.CafeSessionTransaction;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.TransactionWrapperImpl;
import resto.back.accounting.aggregation.CustomGroupedTransactionAggregationStrategy;
import resto.back.accounting.aggregation.GroupField;
import resto.back.accounting.aggregation.GroupKey;
import resto.back.accounting.aggregation.TransactionAggregationStrategy;
import resto.back.accounting.aggregation.ValueField;
import resto.back.documents.DocumentTransactionsInfo;
import resto.back.employees.CounteragentTransaction;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.payments.schedule.AbstractScheduledPayment;
import resto.back.payments.schedule.ScheduledPaymentTransaction;
import resto.back.reports.AccountCounteragentPair;
import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.ProductInventoryCorrection;
import resto.back.store.ProductInventoryEvent;
import resto.back.store.ProductWriteoffEvent;
import resto.back.store.ProductWriteoffTransaction;
import resto.back.store.Store;
import resto.back.store.recompute.ProductValue;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.EntityRecord;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.QueryBuilder;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyInCriteriaEntity;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.PropertyValues;
import resto.db.hibernate.PropertyValuesAllowedRaw;
import resto.db.hibernate.RestrictionUtils;
import resto.db.hibernate.TypedCriteria;
import resto.event.RestoEvent;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.replication.Replicatable;
import resto.utils.DecimalUtils;
import resto.utils.collect.AmountMap;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

import static resto.back.accounting.AccountingTransaction.DATE;
import static resto.back.accounting.AccountingTransaction.FROM;
import static resto.back.accounting.AccountingTransaction.SUM;
import static resto.back.accounting.AccountingTransaction.SUM_NDS;
import static resto.back.accounting.AccountingTransaction.TO;
import static resto.db.hibernate.HibernateUtil.and;
import static resto.db.hibernate.HibernateUtil.or;

/**
 * @see TransactionsDao
 */
public class DbTransactionsDao extends AbstractTransactionsDao {

    /**
     * Shared logger; the trace calls below build their messages only when trace level is on, so
     * String.format costs nothing otherwise.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Department restriction for transaction specifications; the department lambdas below use it
     * instead of the side properties they receive, so the same department condition is added
     * whichever side is being queried.
     */
    private static final PropertyInCriteriaEntity<DepartmentEntity> AT_DEPARTMENT =
            PropertyInCriteriaEntity.forAccountingTransactionSpecification(AccountingTransaction.DEPARTMENT);

    /**
     * When true, range selections walk a Hibernate iterator row by row; when false they load the
     * whole result list first and iterate over that list.
     */
    protected final boolean lazy;
    /**
     * Экземпляр, который выбирает транзакции лениво (через итератор), а не загружая их все в память сразу.
     */
    private DbTransactionsDao lazyDao;

    /**
     * Instances created through this constructor are always eager; their lazy counterpart is
     * reachable through getLazyDao.
     */
    public DbTransactionsDao(EntityManager em) {
        this(em, false);
    }

    /**
     * A lazy instance refers to itself as lazyDao, while an eager one builds exactly one lazy twin
     * over the same EntityManager; because the twin is lazy it takes the self branch, which keeps
     * construction from recursing without end.
     */
    private DbTransactionsDao(EntityManager em, boolean lazy) {
        super(em);
        this.lazy = lazy;

        //noinspection ThisEscapedInObjectConstruction
        this.lazyDao = lazy ? this : new DbTransactionsDao(em, true);
    }

    /**
     * The database returns transactions with the account on either side, and the predicate keeps
     * only the sides that carry it, so a transfer from this account to another yields just its
     * from wrapper.
     */
    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, Account account, SortOrder sortOrder) {
        return selectTransactionWrappers(dateInterval,
                or(
                        FROM.getAccount().isEqualTo(account),
                        TO.getAccount().isEqualTo(account)
                ),
                part -> account.equals(part.getAccount()),
                sortOrder
        );
    }

    /**
     * Same as the single-account form but with IN lists; a transaction moving value between two
     * accounts of the collection yields two wrappers, one per side.
     */
    @Override
    public Iterator<TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, Collection<Account> accounts, SortOrder sortOrder) {
        return selectTransactionWrappers(dateInterval,
                or(
                        FROM.getAccount().isIn(accounts),
                        TO.getAccount().isIn(accounts)
                ),
                part -> accounts.contains(part.getAccount()),
                sortOrder
        );
    }

    /**
     * The counteragent narrows only which transactions the database returns; per side, the
     * in-memory predicate tests just the account.
     */
    @Override
    public Iterator<TransactionWrapper> selectRangeByAccountsAndCounteragent(@NotNull IntervalCriteria<Date> dateInterval,
                                                                             @NotNull Collection<Account> accounts,
                                                                             @NotNull User counterAgent,
                                                                             @NotNull SortOrder sortOrder) {
        return selectTransactionWrappers(dateInterval, createAccountsAndCounteragentCriterion(accounts, counterAgent),
                part -> accounts.contains(part.getAccount()),
                sortOrder
        );
    }

    /**
     * Account IN on either side, combined by AND with counteragent equality on either side when a
     * counteragent is given; the two conditions may be met on different sides. A null counteragent
     * leaves only the account condition.
     */
    private Criterion createAccountsAndCounteragentCriterion(Collection<Account> accounts, User counterAgent) {
        Criterion accCriteria = or(
                FROM.getAccount().isIn(accounts),
                TO.getAccount().isIn(accounts)
        );
        if (counterAgent != null) {
            Criterion counterAgentCriteria = or(
                    FROM.getCounteragent().isEqualTo(counterAgent),
                    TO.getCounteragent().isEqualTo(counterAgent)
            );
            return and(accCriteria, counterAgentCriteria);
        } else {
            return accCriteria;
        }
    }

    /**
     * Each returned wrapper corresponds to a side whose counteragent equals the user, whatever
     * account that side uses.
     */
    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, User user, SortOrder sortOrder) {
        return selectTransactionWrappers(dateInterval,
                or(
                        FROM.getCounteragent().isEqualTo(user),
                        TO.getCounteragent().isEqualTo(user)
                ),
                part -> user.equals(part.getCounteragent()),
                sortOrder
        );
    }

    /**
     * Store and product must match on the same side, both in the query and in the predicate; a
     * transaction with the store on its from side and the product only on its to side is not
     * returned.
     */
    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, Store store, Product product, SortOrder sortOrder) {
        return selectTransactionWrappers(dateInterval,
                buildTransactionsCriterionFor(store, product),
                part -> store.equals(part.getAccount()) && product.equals(part.getProduct()),
                sortOrder
        );
    }

    /**
     * When the lists are small, the query already pairs stores and products per side; otherwise
     * buildTransactionsCriterionFor filters only by store, and this predicate drops sides whose
     * product is not listed. The instanceof test keeps non-store accounts away from the cast.
     */
    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, Collection<Store> stores, Collection<Product> products, SortOrder sortOrder) {
        return selectTransactionWrappers(dateInterval,
                buildTransactionsCriterionFor(stores, products),
                part -> {
                    Account account = part.getAccount();
                    return (account instanceof Store)
                            && stores.contains(Store.class.cast(account))
                            && products.contains(part.getProduct());
                },
                sortOrder
        );
    }

    @Override
    public Iterator<? extends TransactionWrapper> selectModifiableRange(IntervalCriteria<Date> dateInterval, StoreProductPair storeProduct, SortOrder sortOrder) {
        return this.selectRange(dateInterval, storeProduct, sortOrder);
    }

    /**
     * Account and counteragent must coincide on one side, matching the pairing that
     * buildTransactionsCriterionFor(User, Account) uses in the query.
     */
    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, Account account, User user, SortOrder sortOrder) {
        return selectTransactionWrappers(dateInterval,
                buildTransactionsCriterionFor(user, account),
                part -> account.equals(part.getAccount()) && user.equals(part.getCounteragent()),
                sortOrder);
    }

    /**
     * Adds a revision filter to the account-and-counteragent selection, keeping only transactions
     * whose revision is strictly greater than the given one; passing 41 returns rows at revision
     * 42 and later.
     */
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, Account account, User user, int revision, SortOrder sortOrder) {
        return selectTransactionWrappers(dateInterval,
                and(
                        buildTransactionsCriterionFor(user, account),
                        Replicatable.REVISION_PROPERTY.greaterThan(revision)
                ),
                part -> account.equals(part.getAccount()) && user.equals(part.getCounteragent()),
                sortOrder
        );
    }

    /**
     * Each branch ties account and counteragent to the same side, so one side must carry both. The
     * method is static and needs no DAO instance.
     */
    public static Criterion buildTransactionsCriterionFor(User employee, Account account) {
        return or(
                and(
                        FROM.getAccount().isEqualTo(account),
                        FROM.getCounteragent().isEqualTo(employee)
                ),
                and(
                        TO.getAccount().isEqualTo(account),
                        TO.getCounteragent().isEqualTo(employee)
                )
        );
    }

    /**
     * Same per-side pairing for store and product: store and product must both sit on the from
     * side or both on the to side.
     */
    public static Criterion buildTransactionsCriterionFor(Store store, Product product) {
        return or(
                and(
                        FROM.getAccount().isEqualTo(store),
                        FROM.getProduct().isEqualTo(product)
                ),
                and(
                        TO.getAccount().isEqualTo(store),
                        TO.getProduct().isEqualTo(product)
                )
        );
    }

    /**
     * Chooses between an exact per-side store-and-product criterion and a store-only criterion,
     * depending on how many parameters the query would carry.
     */
    protected Criterion buildTransactionsCriterionFor(Collection<Store> stores, Collection<Product> products) {
        // Scale 2 because stores and products each appear in both the from and to branches: 10
        // stores and 100 products give 2 × 110 = 220 parameters, which must stay within the
        // configured maximum.
        if (isFilterProductsInDB(2 /* from + to */, stores, products)) {
            return or(
                    and(
                            FROM.getAccount().isIn(stores),
                            PropertyValuesAllowedRaw.ofOptionalProperty(FROM.getProduct()).isIn(products)
                    ),
                    and(
                            TO.getAccount().isIn(stores),
                            PropertyValuesAllowedRaw.ofOptionalProperty(TO.getProduct()).isIn(products)
                    )
            );
        }
        // Too many parameters, so only stores are filtered here and any product matches; callers
        // must drop unlisted products themselves, as the predicate in the stores-and-products
        // selectRange does.
        return or(
                FROM.getAccount().isIn(stores),
                TO.getAccount().isIn(stores)
        );
    }

    /**
     * The query selects by product on either side; the predicate keeps only sides with that
     * product whose account is a store.
     */
    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, Product product, SortOrder sortOrder) {
        return selectTransactionWrappers(dateInterval,
                or(
                        FROM.getProduct().isEqualTo(product),
                        TO.getProduct().isEqualTo(product)
                ),
                part -> product.equals(part.getProduct()) && part.getAccount().isStore(),
                sortOrder
        );
    }

    /**
     * Summarises a document's transactions, optionally limited to some item ids, from grouped
     * database totals rather than by loading the transactions themselves.
     */
    @Override
    @NotNull
    public DocumentTransactionsInfo getDocumentTransactionsInfo(@NotNull Guid documentId, @NotNull Set<Guid> itemIds) {
        // An empty item set becomes null, so split1 and isIn receive null instead of an empty
        // collection.
        Set<Guid> itemIdsNullable = itemIds.isEmpty() ? null : itemIds;
        // Each call of the lambda builds one grouped query for a part of the item ids; the row
        // lists of all parts together form resultList.
        List<CriteriaResult> resultList = PropertyUtil.split1(itemIdsNullable, (PropertyValues itemIdsPart) -> {
            Criteria criteria = HibernateSession.get().createCriteria(AccountingTransaction.class)
                    .add(AccountingTransaction.DOCUMENT_ID.isEqualTo(documentId))
                    .add(AccountingTransaction.DOCUMENT_ITEM_ID.isIn(itemIdsPart));

            // Groups by from account, from product, to account and to product, sums both side
            // amounts plus SUM and SUM_NDS, and takes the earliest date per group; the getters
            // below read values back with the same typed keys.
            ProjectionBuilder builder = new ProjectionBuilder();
            builder.append(FROM.getAccount().typedGroupValue());
            builder.append(FROM.getProduct().typedGroupValue());
            builder.append(FROM.getAmount().typedSum());
            builder.append(TO.getAccount().typedGroupValue());
            builder.append(TO.getProduct().typedGroupValue());
            builder.append(TO.getAmount().typedSum());
            builder.append(SUM.typedSum());
            builder.append(SUM_NDS.typedSum());
            builder.append(DATE.typedMin());
            return builder.buildAndList(criteria);
        });

        // res is created on the first row only, with that row's minimum date, and every later row
        // is added to the same object.
        DocumentTransactionsInfo res = null;
        for (CriteriaResult criteriaResult : resultList) {
            if (res == null) {
                Date date = criteriaResult.get(DATE.typedMin());
                // A row without a date aborts with NullPointerException instead of building info
                // with no date.
                if (date == null) {
                    throw new NullPointerException("Date must not be null in transactions");
                }
                res = new DocumentTransactionsInfo(new DateTime(date));
            }
            BigDecimal sum = DecimalUtils.guardNulls(criteriaResult.get(SUM.typedSum())).toBigDecimal();
            BigDecimal sumNds = DecimalUtils.guardNulls(criteriaResult.get(SUM_NDS.typedSum())).toBigDecimal();
            // Each grouped row is applied twice, once for its from side and once for its to side,
            // and both calls share the row's SUM and SUM_NDS totals.
            processDocumentTransaction(res, criteriaResult, sum, sumNds, FROM, PartType.FROM);
            processDocumentTransaction(res, criteriaResult, sum, sumNds, TO, PartType.TO);
        }
        // When no rows match, the result is an empty info dated at the current moment.
        return res != null ? res : new DocumentTransactionsInfo(new DateTime());
    }

    /**
     * Reads one side's grouped account, product and amount from the row, using the typed keys of
     * the projection, and hands them with the side type to the shared processDocumentTransaction
     * overload.
     */
    private static void processDocumentTransaction(@NotNull DocumentTransactionsInfo data, @NotNull CriteriaResult criteriaResult, @NotNull BigDecimal sum, @NotNull BigDecimal sumNds, @NotNull Part part, @NotNull PartType partType) {
        Account account = criteriaResult.get(part.getAccount().typedGroupValue());
        Product product = criteriaResult.get(part.getProduct().typedGroupValue());

        BigDecimal amount = DecimalUtils.guardNulls(criteriaResult.get(part.getAmount().typedSum())).toBigDecimal();

        processDocumentTransaction(data, account, product, amount, sum, sumNds, partType);
    }

    /**
     * Balance of one account as of dateAt, summing every side on that account regardless of
     * counteragent or product.
     */
    @Override
    public BigDecimal getTotalSum(Date dateAt, Account account) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_TOTAL, getAccountTransactionSpecification(account));
    }

    @Override
    public BigDecimal getTotalSum(Date dateAt, User user) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_TOTAL, getUserTransactionSpecification(user));
    }

    /**
     * Sums only sides where both the account and the counteragent match, the same per-side pairing
     * as buildTransactionsCriterionFor(User, Account).
     */
    @Override
    public BigDecimal getTotalSum(@NotNull Date dateAt, @NotNull Account account, User user) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_TOTAL, (accountProperty, counteragentProperty, productProperty, fromFlag) ->
            and(accountProperty.isEqualTo(account),
                counteragentProperty.isEqualTo(user))
        );
    }

    /**
     * The department filter goes through AT_DEPARTMENT; a null collection reaches the
     * specification unchanged.
     */
    @Override
    public BigDecimal getTotalSum(@NotNull Date dateAt, @NotNull Account account, Collection<DepartmentEntity> departments, User user) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_TOTAL, getAccountDepartmentUserTransactionSpecification(account, departments, user));
    }

    @Override
    public BigDecimal getTotalSum(@NotNull Date dateAt, @NotNull Account account, Collection<DepartmentEntity> departments) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_TOTAL, getAccountDepartmentTransactionSpecification(account, departments));
    }

    @Override
    public BigDecimal getTotalSum(@NotNull Date dateAt, @NotNull Account account, DepartmentEntity department, User user) {
        // A single department is wrapped so that it takes the same path as the collection
        // overload; null stays null (no department filter), as IN (NULL) would match nothing.
        return getTotalSum(dateAt, account, department == null ? null : Collections.singleton(department), user);
    }

    @Override
    public BigDecimal getTotalSum(@NotNull Date dateAt, @NotNull Account account, DepartmentEntity department) {
        return getTotalSum(dateAt, account, department == null ? null : Collections.singleton(department));
    }

    /**
     * Same specification as getTotalSum(Date, Store, Product) below, but aggregated with
     * AMOUNT_TOTAL instead of SUM_TOTAL.
     */
    @Override
    public BigDecimal getTotalAmount(Date dateAt, Store store, Product product) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("getTotalAmount(%s, %s, %s)", dateAt, store, product));
        }
        BigDecimal sum = getTotalSum(dateAt, TransactionAggregationStrategy.AMOUNT_TOTAL, getAccountProductTransactionSpecification(store, product));
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("return amount = %s", sum));
        }
        return sum;
    }

    /**
     * Builds one OR branch per store, each requiring that store together with one of its own
     * products, so the query returns only listed pairs; {A:[p1], B:[p2]} gives (account=A AND
     * product IN (p1)) OR (account=B AND product IN (p2)).
     */
    protected AccountingTransactionSpecification getStoreProductPairsTransactionSpecification(Map<Store, List<Product>> storeProducts) {
        return (accountProperty, counteragentProperty, productProperty, fromFlag) -> {
            return or(
                storeProducts.entrySet()
                    .stream()
                    .map(e -> and(accountProperty.isEqualTo(e.getKey()), productProperty.isIn(e.getValue())))
                    .collect(Collectors.toList())
            );
        };
    }

    /**
     * Keeps only exactly listed store-product pairs in a new map with the same vector space; with
     * {A:[p1], B:[p2]} an entry for (A, p2) is dropped even though A and p2 are each listed. A
     * null store-product map returns the input itself.
     */
    protected <TValue> AmountMap<StoreProductPair, TValue> filterStoreProductsInMemory(
            @NotNull AmountMap<StoreProductPair, TValue> map,
            @Nullable Map<Store, List<Product>> storeProducts) {
        if (storeProducts == null) {
            return map;
        }
        Collection<StoreProductPair> pairs = storeProducts.entrySet().stream()
                .flatMap(e -> e.getValue().stream().map(v -> new StoreProductPair(e.getKey(), v)))
                .collect(Collectors.toList());
        AmountMap<StoreProductPair, TValue> result = AmountMap.newInstance(map.getVectorSpace());
        result.addAll(Maps.filterKeys(map.getAmounts(), Predicates.in(pairs)));
        return result;
    }

    /**
     * Product turnover is not available from this DAO; both overloads always throw
     * UnsupportedOperationException.
     */
    @Override
    @NotNull
    public AmountMap<Product, BigDecimal> getTotalAmountTurnover(@NotNull Date dateFrom, @NotNull Store store, @NotNull Collection<Product> products) {
        throw new UnsupportedOperationException("Method not supported in db-mode");
    }

    @Override
    @NotNull
    public AmountMap<Product, BigDecimal> getTotalAmountTurnover(@NotNull Date dateFrom, @NotNull Store store) {
        throw new UnsupportedOperationException("Method not supported in db-mode");
    }

    @Override
    public BigDecimal getTotalSum(Date dateAt, Store store, Product product) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("getTotalSum(%s, %s, %s)", dateAt, store, product));
        }
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_TOTAL, getAccountProductTransactionSpecification(store, product));
    }

    /**
     * Groups amounts of the product by store, counting only sides whose account passes the
     * is-store subquery.
     */
    @Override
    public AmountMap<Store, BigDecimal> getTotalGroupedAmount(Date dateAt, Product product) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.AMOUNT_BY_STORE, getStoreProductTransactionSpecification(product));
    }

    @Override
    public AmountMap<Store, BigDecimal> getTotalGroupedSum(Date dateAt, Product product) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_BY_STORE, getStoreProductTransactionSpecification(product));
    }

    @Override
    public AmountMap<Product, BigDecimal> getTotalGroupedAmount(Date dateAt, Store store) {
        // Uses the plain account specification, so every side on this store is grouped by product.
        return getTotalSum(dateAt, TransactionAggregationStrategy.AMOUNT_BY_PRODUCT, getAccountTransactionSpecification(store));
    }

    @Override
    public AmountMap<Product, BigDecimal> getTotalGroupedByProductSum(Date dateAt, Store store) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_BY_PRODUCT, getAccountTransactionSpecification(store));
    }

    @Override
    public AmountMap<Product, BigDecimal> getTotalGroupedAmount(Date dateAt) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.AMOUNT_BY_PRODUCT, getIsStoreTransactionSpecification());
    }

    @Override
    public AmountMap<AccountCounteragentPair, BigDecimal> getTotalGroupedDetailedSum(Date dateAt) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_BY_ACCOUNT_USER, null);
    }

    @Override
    public AmountMap<AccountDepartmentCounteragentKey, BigDecimal> getTotalAccountDepartmentCounteragentSum(Date dateAt) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_BY_DEPARTMENT_ACCOUNT_USER, null);
    }

    /**
     * All three collections are nullable, and each becomes an IN restriction in
     * getAccountsDepartmentsUsersTransactionSpecification.
     */
    @Override
    public AmountMap<AccountDepartmentCounteragentKey, BigDecimal> getTotalAccountDepartmentCounteragentSum(@NotNull Date dateAt, @Nullable Collection<Account> accounts, @Nullable Collection<DepartmentEntity> departments, @Nullable Collection<User> counteragents) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_BY_DEPARTMENT_ACCOUNT_USER, getAccountsDepartmentsUsersTransactionSpecification(accounts, departments, counteragents));
    }

    /**
     * A null department collection falls back to the unrestricted detailed sum instead of building
     * a department filter.
     */
    @Override
    public AmountMap<AccountCounteragentPair, BigDecimal> getTotalGroupedDetailedSumByDepartments(@NotNull Date dateAt, @Nullable Collection<DepartmentEntity> departments) {
        return departments == null ? getTotalGroupedDetailedSum(dateAt) :
                getTotalSum(dateAt, TransactionAggregationStrategy.SUM_BY_ACCOUNT_USER, getDepartmentTransactionSpecification(departments));
    }

    @Override
    public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedAmount(Date dateAt) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.AMOUNT_BY_STORE_PRODUCT, getIsStoreTransactionSpecification());
    }

    @Override
    public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedAmountForStores(Date dateAt, Collection<Store> stores) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.AMOUNT_BY_STORE_PRODUCT, getStoreTransactionSpecification(stores));
    }

    /**
     * With scale 1, stores and products each count once: 500 stores and 1500 products give 2000
     * parameters. Within the limit, products are filtered in the query; above it, the query
     * filters by store with any product, and filterProductsInMemory trims the grouped result.
     */
    @Override
    public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedAmountByStoresProducts(Date dateAt, @Nullable Collection<Store> stores, @Nullable Collection<Product> products) {
        boolean filterProductsInDB = isFilterProductsInDB(1 /* store or product */, stores, products);
        AmountMap<StoreProductPair, BigDecimal> res = getTotalSum(dateAt, TransactionAggregationStrategy.AMOUNT_BY_STORE_PRODUCT, getStoresProductsTransactionSpecification(stores, filterProductsInDB ? products : null));
        if (filterProductsInDB) {
            return res;
        }
        return filterProductsInMemory(res, products);
    }

    /**
     * Per-pair balances for an explicit store-to-products map. The product list is flattened from
     * all map values, so a product listed under two stores counts twice toward the parameter
     * limit.
     */
    @Override
    public AmountMap<StoreProductPair, BigDecimal> getTotalAmountForStoreProducts(@NotNull Date dateFrom, @NotNull Map<Store, List<Product>> storeProducts) {
        Collection<Store> stores = storeProducts.keySet();
        Collection<Product> products = storeProducts.entrySet().stream()
                .flatMap(e -> e.getValue().stream())
                .collect(Collectors.toList());
        boolean filterProductsInDB = isFilterProductsInDB(1 /* store or product */, storeProducts.keySet(), products);
        if (filterProductsInDB) {
            // Exact pairs are filtered in the query through per-store OR branches.
            return getTotalSum(dateFrom, TransactionAggregationStrategy.AMOUNT_BY_STORE_PRODUCT, getStoreProductPairsTransactionSpecification(storeProducts));
        } else {
            // The fallback queries every listed store with any product, then keeps only the listed
            // pairs in memory.
            AmountMap<StoreProductPair, BigDecimal> res = getTotalSum(dateFrom, TransactionAggregationStrategy.AMOUNT_BY_STORE_PRODUCT, getStoresProductsTransactionSpecification(stores, null));
            return filterStoreProductsInMemory(res, storeProducts);
        }
    }

    @Override
    public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedSum(Date dateAt) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_BY_STORE_PRODUCT, getIsStoreTransactionSpecification());
    }

    @Override
    public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedSumByStoresProducts(Date dateAt, @Nullable Collection<Store> stores, @Nullable Collection<Product> products) {
        boolean filterProductsInDB = isFilterProductsInDB(1 /* store or product */, stores, products);
        AmountMap<StoreProductPair, BigDecimal> res = getTotalSum(dateAt, TransactionAggregationStrategy.SUM_BY_STORE_PRODUCT, getStoresProductsTransactionSpecification(stores, filterProductsInDB ? products : null));
        if (filterProductsInDB) {
            return res;
        }
        return filterProductsInMemory(res, products);
    }

    /**
     * Same small/large split as the amount and sum variants, here producing ProductValue results.
     */
    @Override
    public AmountMap<StoreProductPair, ProductValue> getTotalGroupedProductValues(Date dateAt, @Nullable Collection<Store> stores, @Nullable Collection<Product> products) {
        boolean filterProductsInDB = isFilterProductsInDB(1 /* store or product */, stores, products);
        AmountMap<StoreProductPair, ProductValue> result = getTotalSum(dateAt, TransactionAggregationStrategy.PRODUCT_VALUE_BY_STORE_PRODUCT, getStoresProductsTransactionSpecification(stores, filterProductsInDB ? products : null));

        if (filterProductsInDB) {
            return result;
        }
        return filterProductsInMemory(result, products);
    }

    @Override
    public AmountMap<User, BigDecimal> getTotalGroupedSum(Date dateAt, Account account) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_BY_USER, getAccountTransactionSpecification(account));
    }

    @Override
    public AmountMap<Account, BigDecimal> getTotalGroupedSum(Date dateAt, User user) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_BY_ACCOUNT, getUserTransactionSpecification(user));
    }

    @Override
    public AmountMap<Account, BigDecimal> getTotalGroupedSum(Date dateAt) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_BY_ACCOUNT, null);
    }

    @Override
    public AmountMap<Account, BigDecimal> getTotalGroupedSum(Date dateAt, Collection<Account> accounts) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_BY_ACCOUNT, getAccountTransactionSpecification(accounts));
    }

    /**
     * Turnover between two dates, grouped by arbitrary fields. Each non-null filter collection
     * adds an IN restriction for its field on the side named by the direction flag, and all of
     * them are joined by AND. Null collections are skipped, and an empty filter map yields an
     * empty Hibernate conjunction, which matches every row.
     */
    @Override
    @NotNull
    public <TValue> AmountMap<GroupKey, TValue> getTurnoverGroupedValue(@NotNull Date dateFrom, @NotNull Date dateTo,
                                                                        @NotNull Map<GroupField, Collection<? extends PersistedEntity>> filters,
                                                                        @NotNull Collection<GroupField> groupFields, @NotNull ValueField valueField) {
        // Unlike getTotalSum, this path always runs the executor assertion, even when already
        // inside a context.
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();

        // The interval includes dateFrom as its lower bound.
        return AccountingBalanceSelector.selectTurnoverTotal(
              IntervalCriteria.betweenIncludingLower(dateFrom, dateTo),
              new CustomGroupedTransactionAggregationStrategy<>(valueField, groupFields),
              (accountProperty, counteragentProperty, productProperty, directionFlag) -> {
                  final Conjunction conjunction = new Conjunction();
                  for (Map.Entry<GroupField, Collection<? extends PersistedEntity>> entry : filters.entrySet()) {
                      final GroupField filterField = entry.getKey();
                      final Collection<? extends PersistedEntity> filterValues = entry.getValue();
                      if (filterValues != null) {
                          conjunction.add(filterField.isIn(directionFlag, filterValues));
                      }
                  }
                  return conjunction;
              }
        );
    }

    @Override
    public AmountMap<Account, BigDecimal> getTotalGroupedSumForDepartments(@NotNull Date dateAt, @NotNull Collection<DepartmentEntity> departments) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_BY_ACCOUNT, getDepartmentTransactionSpecification(departments));
    }

    @Override
    public AmountMap<Product, BigDecimal> getTotalGroupedByProductSum(Date dateAt) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_BY_PRODUCT, getIsStoreTransactionSpecification());
    }

    @Override
    public AmountMap<User, BigDecimal> getTotalGroupedByUserSum(Date dateAt) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_BY_USER, null);
    }

    /**
     * On an eager DAO this is the lazy twin; on the lazy one it is the instance itself.
     */
    @Override
    public TransactionsDao getLazyDao() {
        return lazyDao;
    }

    @Override
    public BigDecimal getTotalAmount(Date dateAt, Product product) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.AMOUNT_TOTAL, getStoreProductTransactionSpecification(product));
    }

    @Override
    public BigDecimal getTotalSum(Date dateAt, Product product) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_TOTAL, getStoreProductTransactionSpecification(product));
    }

    /**
     * Combines the is-store condition with equality on the product, so only store sides carrying
     * this product are totalled.
     */
    protected static AccountingTransactionSpecification getStoreProductTransactionSpecification(Product product) {
        return (accountProperty, counteragentProperty, productProperty, directionFlag) -> {
            Criterion criterion = getIsStoreTransactionSpecification()
                    .getCriterion(accountProperty, counteragentProperty, productProperty, directionFlag);
            return and(criterion, productProperty.isEqualTo(product));
        };
    }

    protected static AccountingTransactionSpecification getAccountProductTransactionSpecification(final Account account, final Product product) {
        return (accountProperty, counteragentProperty, productProperty, fromFlag) -> {
            return and(
                    accountProperty.isEqualTo(account),
                    productProperty.isEqualTo(product)
            );
        };
    }

    protected static AccountingTransactionSpecification getUserTransactionSpecification(final User user) {
        return (accountProperty, counteragentProperty, productProperty, fromFlag) -> {
            return counteragentProperty.isEqualTo(user);
        };
    }

    /**
     * The account must be among the ids selected from EntityRecord rows whose type equals Store's
     * simple class name, and the side must carry a product. A new subquery is built on each call.
     */
    protected static AccountingTransactionSpecification getIsStoreTransactionSpecification() {
        return (accountProperty, counteragentProperty, productProperty, fromFlag) -> {
            DetachedCriteria criteria = DetachedCriteria.forClass(EntityRecord.class);
            criteria.add(EntityRecord.TYPE.isEqualTo(Store.class.getSimpleName()));
            criteria.setProjection(EntityRecord.ID.value());

            return and(
                    productProperty.isNotNull(),
                    accountProperty.isIn(criteria)
            );
        };
    }

    /**
     * Null or empty stores mean no store restriction at all: only a non-null product is required,
     * whatever the account.
     */
    protected static AccountingTransactionSpecification getStoreTransactionSpecification(@Nullable Collection<Store> stores){
        return (accountProperty, counteragentProperty, productProperty, fromFlag) -> {
            Criterion criterion = productProperty.isNotNull();
            if (stores != null && !stores.isEmpty()) {
                criterion = and(
                            criterion,
                            accountProperty.isIn(stores)
                );
            }
            return criterion;
        };
    }

    /**
     * Null stores fall back to the is-store subquery, and null products fall back to requiring any
     * product; passing null products is how callers defer product filtering to memory.
     */
    protected static AccountingTransactionSpecification getStoresProductsTransactionSpecification(@Nullable Collection<Store> stores, @Nullable Collection<Product> products){
        return (accountProperty, counteragentProperty, productProperty, directionFlag) -> {
            if (stores == null) {
                Criterion isStoreCriterion = getIsStoreTransactionSpecification().getCriterion(accountProperty, counteragentProperty, productProperty, directionFlag);
                return and(
                        isStoreCriterion,
                        products == null ? productProperty.isNotNull() : productProperty.isIn(products)
                );
            }
            return and(
                    accountProperty.isIn(stores),
                    products == null ? productProperty.isNotNull() : productProperty.isIn(products)
            );
        };
    }

    /**
     * Возвращает true, если фильтровать стоки/продукты можно в БД,
     * не превышая SqlServerMaxQueryParamsCount.
     *
     * Возвращает false, если список стоков или товаров настолько большой, что фильтровать результат запроса нужно в памяти.
     */
    protected boolean isFilterProductsInDB(int scale, @Nullable Collection<Store> stores, @Nullable Collection<Product> products) {
        // The limit is read from RestoProperties on each call.
        int maxParamsCount = RestoServiceLocator.get(RestoProperties.class).getSqlServerMaxQueryParamsCount();

        int storesSize = CollectionsUtil.tryGetSize(stores);
        int productsSize = CollectionsUtil.tryGetSize(products);

        // The comparison uses <=, so a scaled total exactly equal to the limit still filters in
        // the database.
        return scale * (storesSize + productsSize) <= maxParamsCount;
    }

    /**
     * Метод фильтрует результаты по продуктам в памяти.
     */
    protected  <TValue> AmountMap<StoreProductPair, TValue> filterProductsInMemory(
            @NotNull AmountMap<StoreProductPair, TValue> map,
            @Nullable Collection<Product> products) {
        // Null products means no filter; the same map is returned, not a copy.
        if (products == null) {
            return map;
        }
        // Copying into a HashSet gives constant-time membership tests per map key; reassigning the
        // parameter leaves the caller's collection untouched.
        products = Sets.newHashSet(products);
        AmountMap<StoreProductPair, TValue> result = AmountMap.newInstance(map.getVectorSpace());
        // Keeps entries whose pair's product, taken through StoreProductPair.FUNCTION_PRODUCT, is
        // in the set; values carry over unchanged.
        result.addAll(Maps.filterKeys(map.getAmounts(),
                                Predicates.compose(Predicates.in(products), StoreProductPair.FUNCTION_PRODUCT)));
        return result;
    }

    protected static AccountingTransactionSpecification getAccountTransactionSpecification(final Account account) {
        return (accountProperty, counteragentProperty, productProperty, fromFlag) -> {
            return accountProperty.isEqualTo(account);
        };
    }

    protected static AccountingTransactionSpecification getAccountTransactionSpecification(final Collection<Account> accounts) {
        return (accountProperty, counteragentProperty, productProperty, fromFlag) -> {
            return accountProperty.isIn(accounts);
        };
    }

    /**
     * Department only; the side's account, counteragent and product are not constrained.
     */
    protected static AccountingTransactionSpecification getDepartmentTransactionSpecification(final Collection<DepartmentEntity> departments) {
        return (accountProperty, counteragentProperty, productProperty, fromFlag) -> {
            return AT_DEPARTMENT.isIn(departments);
        };
    }

    /**
     * All three conditions must hold, with account and user on the same side.
     */
    protected static AccountingTransactionSpecification getAccountDepartmentUserTransactionSpecification(final Account account, final Collection<DepartmentEntity> departments, final User user) {
        return (accountProperty, counteragentProperty, productProperty, fromFlag) -> {
            return and(
                accountProperty.isEqualTo(account),
                counteragentProperty.isEqualTo(user),
                AT_DEPARTMENT.isIn(departments)
            );
        };
    }

    protected static AccountingTransactionSpecification getAccountDepartmentTransactionSpecification(final Account account, final Collection<DepartmentEntity> departments) {
        return (accountProperty, counteragentProperty, productProperty, fromFlag) -> {
            return and(
                accountProperty.isEqualTo(account),
                AT_DEPARTMENT.isIn(departments)
            );
        };
    }

    /**
     * Arrays.asList turns a null department into a one-element list holding null, whereas the
     * getTotalSum overloads pass a null collection for a null department.
     */
    protected static AccountingTransactionSpecification getAccountDepartmentTransactionSpecification(final Account account, final DepartmentEntity department) {
        return getAccountDepartmentTransactionSpecification(account, Arrays.asList(department));
    }

    /**
     * Each IN restriction is added even when its collection is null, and the conjunction requires
     * all three.
     */
    protected static AccountingTransactionSpecification getAccountsDepartmentsUsersTransactionSpecification(
            @Nullable final Collection<Account> accounts,
            @Nullable final Collection<DepartmentEntity> departments,
            @Nullable final Collection<User> counteragents) {
        return (accountProperty, counteragentProperty, productProperty, fromFlag) -> {
            Conjunction r = Restrictions.conjunction();
            r.add(accountProperty.isIn(accounts));
            r.add(AT_DEPARTMENT.isIn(departments));
            r.add(counteragentProperty.isIn(counteragents));
            return r;
        };
    }

    /**
     * Bulk HQL delete of STORE_COST_CORRECTION transactions whose from or to side has the pair's
     * store and product within the interval. Store and product are bound twice because each
     * positional parameter ?1 to ?4 appears once. The interval clause is appended as text from
     * QueryBuilder.fromIntervalCriteria.
     */
    @Override
    public void deleteStoreCostCorrections(IntervalCriteria<Date> dateInterval, StoreProductPair storeProduct) {
        HibernateUtil.executeUpdate(new QueryBuilder(
                        "DELETE FROM AccountingTransaction tr                     \n" +
                        " WHERE tr.type = ?0                                      \n" +
                        "   AND ((tr.from.account = ?1 AND tr.from.product = ?2)  \n" +
                        "     OR (tr.to.account = ?3 AND tr.to.product = ?4))     \n" +
                        "   AND " + QueryBuilder.fromIntervalCriteria("tr.date", dateInterval),
                        TransactionType.STORE_COST_CORRECTION,
                        storeProduct.getStore(), storeProduct.getProduct(),
                        storeProduct.getStore(), storeProduct.getProduct()
        ));
    }

    /**
     * Deletes the event's inventory corrections dated exactly at the event's date; corrections of
     * the same event with other dates remain.
     */
    @Override
    public void deleteInventoryCorrection(ProductInventoryEvent event) {
        Query q = HibernateSession.get().createQuery("delete ProductInventoryCorrection pic where pic.inventoryEvent = :event and date = :date");
        q.setParameter("event", event);
        q.setParameter("date", event.getDate());
        q.executeUpdate();
    }

    /**
     * In-memory per-side test that decides which sides of a returned transaction become wrappers.
     */
    private interface TransactionWrapperSelectCriteria {
        boolean isSatisifiedBy(AccountingTransactionPart part);
    }

    /**
     * Core of every selectRange overload: the database criterion picks candidate transactions in
     * the interval, the per-side test chooses which sides become wrappers, and the inherited
     * mergeAndSort orders the flattened wrappers.
     */
    private Iterator<TransactionWrapper> selectTransactionWrappers(IntervalCriteria<Date> dateInterval,
                                                                   Criterion transactionsCriterion,
                                                                   final TransactionWrapperSelectCriteria selectCriteria,
                                                                   SortOrder sortOrder) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("selectTransactionWrappers(%s, %s, %s, %s)", dateInterval, transactionsCriterion, selectCriteria, sortOrder));
        }
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();
        // An empty interval returns an empty iterator without querying.
        if (IntervalCriteria.isEmpty(dateInterval)) {
            return Collections.emptyIterator();
        }
        // Orders by date, ascending only for SortOrder.ASCENDING; any other order value sorts
        // descending.
        final TypedCriteria<AccountingTransaction> typedCriteria = TypedCriteria.forClass(AccountingTransaction.class)
                .add(RestoEvent.DATE.satisfies(dateInterval))
                .add(transactionsCriterion)
                .addOrder(RestoEvent.DATE, (sortOrder == SortOrder.ASCENDING));

        // The lazy instance streams rows through the criteria iterator; the eager one loads the
        // full list before wrapping.
        Iterator<AccountingTransaction> transactions = lazy ? typedCriteria.iterator() : typedCriteria.list().iterator();
        // Each transaction maps to a list of zero to two wrappers, from side first and then to
        // side, so a transaction whose two sides both pass yields two wrappers in that order;
        // Iterators.transform applies this as the iterator advances.
        Iterator<List<TransactionWrapper>> wrappers = Iterators.transform(transactions, tr -> {
            List<TransactionWrapper> result = Lists.newArrayListWithExpectedSize(2);
            // first handle 'from' part of transaction event
            if (selectCriteria.isSatisifiedBy(tr.getPart(true)))
                result.add(new TransactionWrapperImpl(tr, true));
            // Then handle 'to' part of transaction wrapper
            if (selectCriteria.isSatisifiedBy(tr.getPart(false)))
                result.add(new TransactionWrapperImpl(tr, false));
            return result;
        });
        // Flattens the per-transaction lists into a single iterator of wrappers.
        Iterator<TransactionWrapper> wrappersUnsorted = CollectionsUtil.ungroupingIterator(wrappers);
        return mergeAndSort(wrappersUnsorted, sortOrder);
    }

    /**
     * Returns every transaction of the document, whatever its item id.
     */
    @Override
    @NotNull
    public Collection<AccountingTransaction> getByDocumentId(@NotNull Guid documentId) {
        return TypedCriteria.forClass(AccountingTransaction.class)
                .add(AccountingTransaction.DOCUMENT_ID.isEqualTo(documentId))
                .list();
    }

    @Override
    @NotNull
    public Collection<AccountingTransaction> getByDocumentAndItemIds(@NotNull Guid documentId, @Nullable Guid documentItemId) {
        return TypedCriteria.forClass(AccountingTransaction.class)
                .add(AccountingTransaction.DOCUMENT_ID.isEqualTo(documentId))
                .add(AccountingTransaction.DOCUMENT_ITEM_ID.isEqualTo(documentItemId))
                .list();
    }

    /**
     * split1 hands the lambda one part of the ids at a time and combines the returned lists; the
     * other id-collection lookups below follow the same pattern.
     */
    @Override
    public Collection<AccountingTransaction> getByDocumentIds(Collection<Guid> documentIds) {
        return PropertyUtil.split1(documentIds, (documentIdsPart) -> {
            return TypedCriteria.forClass(AccountingTransaction.class)
                    .add(AccountingTransaction.DOCUMENT_ID.isIn(documentIdsPart))
                    .list();
        });
    }

    @Override
    public Collection<? extends OrderPaymentTransaction> getByOrderIds(Collection<Guid> orderIds) {
        return PropertyUtil.split1(orderIds, (orderIdsPart) -> {
            return TypedCriteria.forClass(OrderPaymentTransaction.class)
                    .add(OrderPaymentTransaction.ORDER_ID.isIn(orderIdsPart))
                    .list();
        });
    }

    @Override
    public Collection<ProductWriteoffTransaction> getByWriteoffEvent(ProductWriteoffEvent event) {
        return TypedCriteria.forClass(ProductWriteoffTransaction.class)
                .add(ProductWriteoffTransaction.WRITEOFF_EVENT_ID.isEqualTo(event.getId()))
                .list();
    }

    @Override
    public Collection<CafeSessionTransaction> getBySessionId(@NotNull Guid sessionId) {
        return TypedCriteria.forClass(CafeSessionTransaction.class)
                .add(CafeSessionTransaction.SESSION_ID.isEqualTo(sessionId))
                .list();
    }

    /**
     * Queries the given subclass but filters through AccountingTransaction.SESSION_ID.
     */
    @Override
    public <T extends AccountingTransaction> Collection<T> getBySessionId(Class<T> clazz, @NotNull Guid sessionId) {
        return TypedCriteria.forClass(clazz)
                .add(AccountingTransaction.SESSION_ID.isEqualTo(sessionId))
                .list();
    }

    @Override
    public <T extends AccountingTransaction> Collection<T> getBySessionIds(Class<T> clazz, Collection<Guid> sessionIds) {
        return PropertyUtil.split1(sessionIds, (sessionIdsPart) -> {
            return TypedCriteria.forClass(clazz)
                    .add(AccountingTransaction.SESSION_ID.isIn(sessionIdsPart))
                    .list();
        });
    }

    @Override
    public Collection<ProductInventoryCorrection> getByInventoryEvent(ProductInventoryEvent event) {
        return TypedCriteria.forClass(ProductInventoryCorrection.class)
                .add(ProductInventoryCorrection.INVENTORY_EVENT.isEqualTo(event))
                .list();
    }

    @Override
    public Collection<CounteragentTransaction> getByScheduleItem(EmployeeScheduleItem scheduleItem) {
        return TypedCriteria.forClass(CounteragentTransaction.class)
                .add(CounteragentTransaction.SCHEDULE_ITEM_ID.isEqualTo(scheduleItem.getId()))
                .list();
    }

    @Override
    public Collection<CounteragentTransaction> getByScheduleItemIds(@NotNull Collection<Guid> scheduleItemIds) {
        return PropertyUtil.split1(scheduleItemIds, (PropertyValues idPart) -> {
            return TypedCriteria.forClass(CounteragentTransaction.class)
                    .add(CounteragentTransaction.SCHEDULE_ITEM_ID.isIn(idPart))
                    .list();
        });
    }

    @Override
    public Collection<CounteragentTransaction> getByAttendanceEntry(EmployeeAttendanceEntry attendanceEntry) {
        return TypedCriteria.forClass(CounteragentTransaction.class)
                .add(CounteragentTransaction.ATTENDANCE_ENTRY_ID.isEqualTo(attendanceEntry.getId()))
                .list();
    }

    @Override
    public Collection<CounteragentTransaction> getByAttendanceEntryIds(@NotNull Collection<Guid> attendanceEntryIds) {
        return PropertyUtil.split1(attendanceEntryIds, (PropertyValues idPart) -> {
            // This lookup also adds RestrictionUtils.OPTION_RECOMPILE_CRITERION, which the other
            // id lookups here leave out.
            return TypedCriteria.forClass(CounteragentTransaction.class)
                    .add(CounteragentTransaction.ATTENDANCE_ENTRY_ID.isIn(idPart))
                    .add(RestrictionUtils.OPTION_RECOMPILE_CRITERION)
                    .list();
        });
    }

    @Override
    public Collection<ScheduledPaymentTransaction> getByScheduledPayment(@NotNull AbstractScheduledPayment payment) {
        return TypedCriteria.forClass(ScheduledPaymentTransaction.class)
                .add(ScheduledPaymentTransaction.PAYMENT_ID.isEqualTo(payment.getId()))
                .list();
    }

    /**
     * Shared path for every balance and grouped total: it aggregates matching transactions dated
     * strictly before dateAt, so a transaction stamped exactly at dateAt is not yet part of the
     * result.
     */
    private static <TResult> TResult getTotalSum(
            @NotNull Date dateAt,
            TransactionAggregationStrategy<TResult> aggregationStrategy,
            @Nullable AccountingTransactionSpecification transactionSpecification) {

        // Both balance and turnover selection run this executor assertion before any query; inside a
        // write transaction the read runs in its open session, so an inventory being processed sees
        // its own rows when it reads the book amount.
        RestoExecutor executor = RestoServiceLocator.get(RestoExecutor.class);
        // The assertion is skipped when the executor is already inside a context; outside one, the
        // same assertion as in the range selections applies.
        if (!executor.isInsideContext()) executor.assertNotInsideContextAndReadonlyContext();

        return AccountingBalanceSelector.selectTurnoverTotal(IntervalCriteria.lessThan(dateAt), aggregationStrategy, transactionSpecification);
    }
}
